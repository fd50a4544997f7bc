package app.hop.core.model

/** How a packet propagates. */
enum class PacketScope { LINK_LOCAL, ROUTED, FLOOD }
