/*
 * Enumerates eight status values a message can carry, with no attached data.
 */
package app.hop.core.model

enum class MessageStatus {
    CREATED,
    QUEUED,
    FORWARDING,
    IN_MESH,
    DELIVERED,
    READ,
    EXPIRED,
    FAILED,
}
