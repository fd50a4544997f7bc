package app.hop.transport.nearby;

public final class R {

  private R() {}
}
