/*
 * Two trust levels a contact can hold: unverified or verified.
 */
package app.hop.core.model

enum class ContactTrust {
    UNVERIFIED,
    VERIFIED,
}
