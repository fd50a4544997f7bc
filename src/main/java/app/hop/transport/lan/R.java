package app.hop.transport.lan;

public final class R {

  private R() {}
}
