package app.hop.mesh

import app.hop.core.crypto.InviteToken

/**
 * An invite: its token, human-readable code, shareable link, and the
 * times it was issued, expires and is rotated.
 */
data class Invite(
    val token: InviteToken,
    val code: String,
    val link: String,
    val issuedAt: Long,
    val expiresAt: Long,
    val rotateAt: Long,
)
