package app.hop.transport.ble;

public final class R {

  private R() {}
}
