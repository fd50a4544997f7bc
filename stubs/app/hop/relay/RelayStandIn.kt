// Stand-in for the internet relay server (the app's default relay.example:7443 is a placeholder host
// that can't be reached here). It runs the project's own mesh node (MeshRuntime + TcpTransport) in
// relay mode, behind TLS with a self-signed certificate made at start, on the IPv6 loopback, and
// prints the address to put in the app's relay setting: tls://[::1]:PORT#pin=<base64 SHA-256 of SPKI>.
package app.hop.relay

import app.hop.core.crypto.BouncyCastleCrypto
import app.hop.core.model.Capability
import app.hop.core.model.TransportKind
import app.hop.mesh.InMemoryMeshStore
import app.hop.mesh.MeshEvent
import app.hop.runtime.MeshRuntime
import app.hop.transport.tcp.PinnedTls
import app.hop.transport.tcp.TcpTransport
import java.math.BigInteger
import java.net.InetAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Encoding
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers

/** Usage: RelayStandInKt [port]; port 0 (the default) takes a free one. */
fun main(args: Array<String>) {
    val relay = RelayStandIn.start(args.firstOrNull()?.toInt() ?: 0) { event ->
        if (event is MeshEvent.Log) System.err.println("relay: ${event.text}")
    }
    println(relay.address)
    Runtime.getRuntime().addShutdownHook(Thread { relay.close() })
    Thread.currentThread().join()
}

class RelayStandIn private constructor(
    private val runtime: MeshRuntime,
    private val server: SSLServerSocket,
    private val scope: CoroutineScope,
    /** The relay address with its pin, in the form RelayAddress parses. */
    val address: String,
) : AutoCloseable {

    override fun close() {
        runCatching { server.close() }
        runtime.close()
        scope.cancel()
    }

    companion object {
        fun start(port: Int = 0, onEvent: (MeshEvent) -> Unit = {}): RelayStandIn {
            val (cert, key) = selfSigned()
            val password = CharArray(0)
            val keyStore = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setKeyEntry("relay", key, password, arrayOf(cert))
            }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
            val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
            // RelayAddress takes only IPv6 literals; without IPv6 the mapped form still reaches 127.0.0.1.
            val (host, server) = listOf("::1", "::ffff:127.0.0.1").firstNotNullOf { literal ->
                runCatching {
                    literal to tls.serverSocketFactory.createServerSocket(port, 50, InetAddress.getByName(literal)) as SSLServerSocket
                }.getOrNull()
            }

            val tcp = TcpTransport(port = null, id = "inet", kind = TransportKind.INTERNET)
            val crypto = BouncyCastleCrypto()
            val runtime = MeshRuntime(
                crypto.generateIdentity(), "HOP relay", crypto, InMemoryMeshStore(), listOf(tcp),
                // A relay is also a bridge: it takes in packets that are not addressed to itself.
                onEngineCreated = {
                    it.internetRelayMode = true
                    it.setInternetBridge(true)
                    it.extraCapabilities = setOf(Capability.INTERNET_RELAY)
                },
            )
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            scope.launch { runtime.events.collect { onEvent(it) } }
            runtime.start()
            runBlocking { while (!runtime.engineRunning()) delay(10) }

            thread(name = "relay-accept", isDaemon = true) {
                while (!server.isClosed) {
                    val socket = runCatching { server.accept() as SSLSocket }.getOrNull() ?: break
                    thread(name = "relay-handshake", isDaemon = true) {
                        // Only a finished handshake becomes a mesh link.
                        runCatching {
                            socket.soTimeout = 15_000
                            socket.startHandshake()
                            socket.soTimeout = 0
                            tcp.adopt(socket)
                        }.onFailure { runCatching { socket.close() } }
                    }
                }
            }
            return RelayStandIn(runtime, server, scope, "tls://[$host]:${server.localPort}#pin=${PinnedTls.spkiPin(cert)}")
        }

        /** A P-256 key and a self-signed certificate for it, valid for a year. */
        private fun selfSigned(): Pair<X509Certificate, PrivateKey> {
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
            val name = X500Name("CN=HOP relay stand-in")
            val algorithm = AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)
            val now = System.currentTimeMillis()
            val tbs = V3TBSCertificateGenerator().apply {
                setSerialNumber(ASN1Integer(BigInteger(63, SecureRandom())))
                setIssuer(name)
                setSubject(name)
                setStartDate(Time(Date(now - 3_600_000L)))
                setEndDate(Time(Date(now + 365 * 86_400_000L)))
                setSignature(algorithm)
                setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.public.encoded))
            }.generateTBSCertificate()
            val signature = Signature.getInstance("SHA256withECDSA").run {
                initSign(pair.private)
                update(tbs.getEncoded(ASN1Encoding.DER))
                sign()
            }
            val der = DERSequence(arrayOf<ASN1Encodable>(tbs, algorithm, DERBitString(signature))).encoded
            val cert = CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()) as X509Certificate
            return cert to pair.private
        }
    }
}
