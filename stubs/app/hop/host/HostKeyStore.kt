// Stand-in for the phone's "AndroidKeyStore" JCA provider (not present on the JVM or under
// Robolectric): a KeyStore of secret keys and an AES KeyGenerator that takes a
// KeyGenParameterSpec. Keys stay in this process, or in [register]'s file when one is given.
// StrongBox and key-use restrictions are not modelled. The host code (tests, the start launcher)
// calls [HostKeyStore.register] before the app opens its vault.
package app.hop.host

import android.security.keystore.KeyGenParameterSpec
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.UnrecoverableKeyException
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.Properties
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object HostKeyStore {
    const val NAME = "AndroidKeyStore"

    private val keys = LinkedHashMap<String, ByteArray>()
    private var file: File? = null

    /** While true, reading a key fails as a locked store does (before the first unlock). */
    @Volatile var unreadable = false

    /** Installs the provider (once per class loader); [store] keeps the keys across runs. */
    @Synchronized
    fun register(store: File? = null) {
        if (store != file) {
            file = store
            keys.clear()
            if (store != null && store.exists()) {
                val p = Properties().apply { store.inputStream().use { load(it) } }
                for (alias in p.stringPropertyNames()) keys[alias] = Base64.getDecoder().decode(p.getProperty(alias))
            }
        }
        val current = Security.getProvider(NAME)
        if (current != null && current.javaClass === HostProvider::class.java) return
        if (current != null) Security.removeProvider(NAME)
        Security.addProvider(HostProvider())
    }

    /** Forgets every key, as a wiped phone would. */
    @Synchronized
    fun clear() {
        keys.clear()
        save()
    }

    @Synchronized
    internal fun get(alias: String): ByteArray? {
        if (unreadable) throw UnrecoverableKeyException("key store locked")
        return keys[alias]
    }

    @Synchronized
    internal fun put(alias: String, key: ByteArray) {
        keys[alias] = key
        save()
    }

    @Synchronized
    internal fun remove(alias: String) {
        keys.remove(alias)
        save()
    }

    @Synchronized
    internal fun aliases(): List<String> = keys.keys.toList()

    private fun save() {
        val f = file ?: return
        val p = Properties()
        for ((alias, key) in keys) p.setProperty(alias, Base64.getEncoder().encodeToString(key))
        f.outputStream().use { p.store(it, null) }
    }

    class HostProvider : Provider(NAME, "1.0", "host stand-in for the Android Keystore") {
        init {
            put("KeyStore.$NAME", Store::class.java.name)
            put("KeyGenerator.AES", AesGenerator::class.java.name)
        }
    }

    class Store : KeyStoreSpi() {
        /**
         * Returns a plain AES key whose raw bytes can be read. The Android Keystore differs: its
         * keys never expose their material, and getEncoded gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? =
            get(alias)?.let { SecretKeySpec(it, "AES") }

        override fun engineDeleteEntry(alias: String) = remove(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(aliases())
        override fun engineContainsAlias(alias: String): Boolean = alias in aliases()
        override fun engineSize(): Int = aliases().size
        override fun engineIsKeyEntry(alias: String): Boolean = engineContainsAlias(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Always gives null, unlike the Android Keystore, which reports when the entry was made.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            put(alias, key.encoded)
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()

        private fun unsupported(): Nothing = throw UnsupportedOperationException("not on the host key store")
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw IllegalStateException("the Android Keystore needs a KeyGenParameterSpec")

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            if (random != null) this.random = random
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialised")
            val bits = if (s.keySize > 0) s.keySize else 256
            val key = ByteArray(bits / 8).also(random::nextBytes)
            put(s.keystoreAlias, key)
            return SecretKeySpec(key, "AES")
        }
    }
}
