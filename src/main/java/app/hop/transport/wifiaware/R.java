package app.hop.transport.wifiaware;

public final class R {

  private R() {}
}
