/*
 * Four urgency levels that PacketType assigns to each packet type.
 */
package app.hop.core.model

enum class PacketPriority { EMERGENCY, HIGH, NORMAL, LOW }
