package app.hop.transport.tcp
