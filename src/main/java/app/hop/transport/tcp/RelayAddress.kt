package app.hop.transport.tcp

import java.util.Base64
import javax.net.ssl.SSLSocketFactory

/**
 * A relay endpoint address: `host:port`, optionally TLS-wrapped and optionally
 * pinned to one or more SPKI digests.
 *
 * Syntax: `[tls://|tcp://]host:port` with an optional `#pin=<base64 sha256 spki>`
 * fragment carrying one or more comma-separated pins. A pinned relay is always
 * TLS, and a `tcp://` address with pins is rejected.
 */
internal data class RelayAddress(
    val host: String,
    val port: Int,
    val tls: Boolean,
    /** Canonical base64 SHA-256 SPKI pins; empty means the platform CAs are trusted when [tls] is set. */
    val pins: List<String> = emptyList(),
) {
    init {
        require(pins.isEmpty() || tls) { "a pinned relay is always TLS" }
    }

    override fun toString(): String {
        val scheme = if (tls) "tls://" else ""
        val pinned = if (pins.isEmpty()) "" else "#pin=${pins.joinToString(",")}"
        val dialable = if (host.contains(':')) "[$host]" else host
        return "$scheme$dialable:$port$pinned"
    }

    /** The SSLSocketFactory to dial with: pinned, platform-default-trusting, or null for plain TCP. */
    fun socketFactory(): SSLSocketFactory? = when {
        pins.isNotEmpty() -> PinnedTls.socketFactory(pins)
        tls -> SSLSocketFactory.getDefault() as SSLSocketFactory
        else -> null
    }

    companion object {
        /** Upper bound on the number of distinct pins in one address. */
        const val MAX_PINS = 8

        /** Parse `[tls://]host:port[#pin=<b64>(,<b64>)*]`; null if the host is blank, the port invalid, or a pin malformed. */
        fun parse(s: String?): RelayAddress? {
            val raw = s?.trim() ?: ""
            if (raw.isEmpty()) return null

            val pinFragment = raw.indexOf('#')
            val addressPart = if (pinFragment < 0) raw else raw.substring(0, pinFragment)
            val pins = if (pinFragment < 0) emptyList()
            else parsePins(raw.substring(pinFragment + 1)) ?: return null

            val urlTls = addressPart.startsWith("tls://")
            if ("://" in addressPart && !urlTls && !addressPart.startsWith("tcp://")) return null
            if (addressPart.startsWith("tcp://") && pins.isNotEmpty()) return null
            val rest = addressPart.removePrefix("tls://").removePrefix("tcp://")

            val portSep = rest.lastIndexOf(':')
            if (portSep <= 0) return null // no port, or an empty host
            val port = rest.substring(portSep + 1).toIntOrNull() ?: return null
            val rawHost = rest.substring(0, portSep)
            val host = if (rawHost.startsWith("[")) {
                if (!rawHost.endsWith("]")) return null
                rawHost.substring(1, rawHost.length - 1)
            } else {
                if (':' in rawHost) return null
                rawHost
            }
            if (host.isBlank() || host.any { it.isWhitespace() || it == '/' || it == '#' || it == '@' }) {
                return null
            }
            if (port !in 1..65535) return null
            // IPv6 literals are kept as given; anything else is treated as a DNS name.
            val dialHost = if (':' in host) host else dnsName(host) ?: return null
            return RelayAddress(dialHost, port, urlTls || pins.isNotEmpty(), pins)
        }

        /**
         * A DNS name is case-insensitive; lowercasing it and dropping a trailing
         * dot gives one form per name. Null if any label is rejected.
         */
        private fun dnsName(host: String): String? {
            val reduced = host.removeSuffix(".").lowercase()
            if (reduced.isEmpty() || reduced.length > 253) return null
            val label = Regex("")
            if (reduced.split(*charArrayOf()).any { !it.matches(label) }) return null
            return reduced
        }

        /**
         * Collects the pins of every `pin=` field, deduplicated in order; null if a
         * field or pin is malformed, or if there are none or more than [MAX_PINS].
         */
        private fun parsePins(fragment: String): List<String>? {
            val found = linkedSetOf<String>()
            for (field in fragment.split(*charArrayOf())) {
                val kv = field.trim()
                if (!kv.startsWith("pin=")) return null
                for (p in kv.removePrefix("pin=").split(',')) {
                    found += canonicalPin(p) ?: return null
                }
            }
            if (found.isEmpty() || found.size > MAX_PINS) return null
            return found.toList()
        }

        /** Decode a base64 SHA-256 pin and accept it only in its canonical padded encoding. */
        fun canonicalPin(pin: String): String? {
            val b64 = pin.trim()
            // A SHA-256 SPKI digest is 32 bytes → 44 base64 chars with padding.
            if (b64.length != 44) return null
            val bytes = try {
                Base64.getDecoder().decode(b64)
            } catch (_: IllegalArgumentException) {
                return null
            }
            if (bytes.size != 32) return null
            val canonical = Base64.getEncoder().encodeToString(bytes)
            // A pin that does not round-trip to the same characters is not the single
            // canonical form, so reject it rather than comparing a non-canonical string.
            return canonical.takeIf { it == b64 }
        }
    }
}
