package app.hop.transport.tcp

import java.net.Socket
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509ExtendedTrustManager

// TLS with key pinning: a relay is trusted only when its certificate's public key matches
// one of the pinned SPKI hashes, not through any certificate authority.
object PinnedTls {

    /**
     * Base64 of the SHA-256 of the certificate's SPKI. Pinning the key rather than the
     * certificate lets the pin survive a renewal that keeps the key.
     */
    fun spkiPin(cert: X509Certificate): String {
        // For a public key, encoded is its X.509 SubjectPublicKeyInfo DER, so the pin covers both
        // the algorithm and the key bits.
        val spki = cert.publicKey.encoded
        val digest = MessageDigest.getInstance("SHA-256").digest(spki)
        return Base64.getEncoder().encodeToString(digest)
    }

    /**
     * Trust manager that accepts exactly the server certificates whose SPKI pin is in [pins],
     * and refuses every client certificate.
     */
    fun trustManager(pins: Collection<String>): X509ExtendedTrustManager {
        // Pins that canonicalPin maps to null are dropped; with none left, every server is
        // refused.
        val expected = pins.mapNotNull { RelayAddress.canonicalPin(it) }.toSet()
        return object : X509ExtendedTrustManager() {
            private fun check(chain: Array<out X509Certificate>?) {
                // A null or empty chain is refused. Only the leaf is examined; any intermediates
                // are ignored.
                val leaf = chain?.firstOrNull() ?: throw CertificateException("no certificate")
                // The leaf must also be within its validity dates
                leaf.checkValidity()
                val got = spkiPin(leaf)
                if (got !in expected) {
                    throw CertificateException("relay key does not match the pinned key")
                }
            }
            // All three overloads run the same check, so socket and SSLEngine handshakes are
            // pinned alike.
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) = check(chain)
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) = check(chain)
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) = check(chain)
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) =
                throw CertificateException("client side only")
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) =
                throw CertificateException("client side only")
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) =
                throw CertificateException("client side only")
            // No authority is trusted, so none is advertised.
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
    }

    /** An [SSLSocketFactory] for a comma-separated list of pins. */
    fun socketFactory(pin: String): SSLSocketFactory = socketFactory(pin.split(','))

    /** An [SSLSocketFactory] that trusts only the given pins. */
    fun socketFactory(pins: Collection<String>): SSLSocketFactory {
        val context = SSLContext.getInstance("TLS")
        // Null key managers mean no client certificate is offered; a null SecureRandom takes the
        // default.
        context.init(null, arrayOf(trustManager(pins)), null)
        return context.socketFactory
    }
}
