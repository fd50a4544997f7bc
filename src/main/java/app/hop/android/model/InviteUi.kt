/*
 * Holds an invite link with its issue, rotation and expiry times.
 */
package app.hop.android.model

data class InviteUi(
    val link: String,
    val issuedAtMs: Long,
    val rotateAtMs: Long,
    val expiresAtMs: Long,
)
