package app.hop.core.model

/** How messages from senders who are not contacts are handled. */
enum class StrangerPolicy { BLOCK, CONTACT_REQUESTS, ALLOW }
