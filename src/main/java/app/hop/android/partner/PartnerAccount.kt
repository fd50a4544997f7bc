/*
 * Holds the saved pairing state and stores it as newline-separated key=value text. encode writes
 * only the fields that are set and base64-encodes the certificate and the UTF-8 device name, so
 * neither can break the line format. decode reverses this and falls back to defaults for missing,
 * unknown or malformed entries. equals and hashCode compare encoded text, so two accounts with the
 * same certificate bytes are equal even though ByteArray compares by identity.
 */
package app.hop.android.partner

import java.util.Base64
import kotlin.text.Charsets

/** Zapisywany stan parowania z kontem partnera (tekst klucz=wartość). */
data class PartnerAccount(
    val state: PartnerAccountUi.State = PartnerAccountUi.State.UNPAIRED,
    val cert: ByteArray? = null,
    /** Następna kotwica odnowienia certa, epochMs. */
    val renewAfterMs: Long? = null,
    /** Czas ostatniego odnowienia, epochMs. */
    val lastRenewalMs: Long? = null,
    val deviceName: String? = null,
    val pairLater: Boolean = false,
) {
    fun encode(): String = buildString {
        append("state=").append(state.name).append('\n')
        cert?.let { append("cert=").append(Base64.getEncoder().encodeToString(it)).append('\n') }
        renewAfterMs?.let { append("renewAfter=").append(it).append('\n') }
        lastRenewalMs?.let { append("lastRenewal=").append(it).append('\n') }
        deviceName?.let {
            append("device=").append(
                Base64.getEncoder().encodeToString(it.toByteArray(Charsets.UTF_8))
            ).append('\n')
        }
        // A false pairLater writes nothing; decode treats any value other than "1" as false.
        if (pairLater) append("later=1\n")
    }

    override fun equals(other: Any?): Boolean =
        other is PartnerAccount && other.encode() == encode()

    override fun hashCode(): Int = encode().hashCode()

    companion object {
        fun decode(text: String?): PartnerAccount {
            // Null or blank text gives the default UNPAIRED account.
            if (text.isNullOrBlank()) return PartnerAccount()
            // Lines without '=' are dropped. Each line splits at its first '=', so base64 padding
            // stays in the value, and for a duplicate key the last line wins.
            val kv = text.lines().filter { '=' in it }
                .associate { it.substringBefore('=') to it.substringAfter('=') }
            return PartnerAccount(
                state = kv["state"].let { n ->
                    PartnerAccountUi.State.entries.find { it.name == n }
                } ?: PartnerAccountUi.State.UNPAIRED,
                cert = kv["cert"]?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() },
                renewAfterMs = kv["renewAfter"]?.toLongOrNull(),
                lastRenewalMs = kv["lastRenewal"]?.toLongOrNull(),
                deviceName = kv["device"]
                    ?.let { runCatching { String(Base64.getDecoder().decode(it), Charsets.UTF_8) }.getOrNull() },
                pairLater = kv["later"] == "1",
            )
        }
    }
}
