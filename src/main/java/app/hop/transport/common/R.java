package app.hop.transport.common;

public final class R {

  private R() {}
}
