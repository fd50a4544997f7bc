/*
 * Runs HopDatabase as the app opens it, once per test, each time on a fresh single-thread worker.
 * Three checks: chat rows written through the app DAO come back after a close and reopen; a
 * passphrase whose wrapping key is gone makes open() fail until the database is discarded; and
 * RoomMeshStore round-trips every record kind through the mesh DAO. The db field keeps the last
 * database opened, so the @After hook can close it even when an assertion fails partway.
 */
package app.hop.android.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.hop.android.real.KeystoreVault
import app.hop.android.real.VaultKeyLostException
import app.hop.core.crypto.BouncyCastleCrypto
import app.hop.core.crypto.signPacket
import app.hop.core.model.MessageStatus
import app.hop.core.model.NodeId
import app.hop.core.model.PacketId
import app.hop.core.model.PacketType
import app.hop.core.model.SystemRandom
import app.hop.core.protocol.BroadcastPayload
import app.hop.core.protocol.Packet
import app.hop.core.protocol.Protocol
import app.hop.host.HostKeyStore
import app.hop.mesh.InboxRecord
import app.hop.mesh.OutgoingRecord
import app.hop.mesh.SeenRecord
import app.hop.mesh.StoredPacket
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The Room database as the app opens it (sealed passphrase, SQLCipher stand-in), against the
 * schema of HopDatabase_Impl, on a worker thread as the controller uses it (Room refuses the main
 * thread). robolectric.properties instruments app.hop.android.data, so Robolectric takes over
 * HopDatabase's System.loadLibrary("sqlcipher"), as it does for the framework's own libraries.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HopDatabaseTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Set by open() as a side effect; a test that closes the database itself must null this, or
     * close() would close it a second time.
     */
    private var db: HopDatabase? = null

    /**
     * Runs before any open(), because HopDatabase.open seals or unseals its passphrase through the
     * key store.
     */
    @Before
    fun keyStore() = HostKeyStore.register()

    @After
    fun close() {
        db?.close()
    }

    /**
     * Keeps the result in db, so the tests can reach it through db!! and close() can release it.
     */
    private fun open() = HopDatabase.open(ctx).also { db = it }

    /**
     * Runs block on its own thread and waits up to 30 s; a longer wait ends in a TimeoutException.
     */
    private fun worker(block: () -> Unit) {
        val pool = Executors.newSingleThreadExecutor()
        try {
            pool.submit(block).get(30, TimeUnit.SECONDS)
        } catch (e: ExecutionException) {
            // Unwraps the executor's wrapper, so the block's own AssertionError or exception is
            // what fails the test.
            throw e.cause!!
        } finally {
            // In finally, so the worker thread also ends when the block throws or times out.
            pool.shutdown()
        }
    }

    @Test
    fun messagesAndContactsSurviveReopening() = worker {
        // The first open creates the database; the rows are written and the database is closed, so
        // the second open has to read them from disk.
        val app = open().app()
        app.upsertMessage(MessageRow("m1", "peer", false, "cześć", 100, "DELIVERED", 101, null, 2, image = byteArrayOf(7)))
        app.upsertMessage(MessageRow("m2", "peer", true, "hej", 100, "SENT", 100, null, null))
        app.upsertContact(ContactRow("peer", byteArrayOf(1), verified = true, fullName = "Ala", nearbyMuted = true))
        // Sets m2 to READ at 105 with 900 and the flag true; the assertion after the reopen checks
        // these four values.
        app.updateMessageState("m2", "READ", 105, 900, true, null, null)
        db!!.close()

        val again = open().app()
        // Same second: rowid keeps insertion order; the image stays out of the listing.
        assertEquals(listOf("m1", "m2"), again.messageMeta().map { it.id })
        // Only m1 was stored with an image, so the listing reports true then false, yet carries no
        // image bytes.
        assertEquals(listOf(true, false), again.messageMeta().map { it.hasImage })
        val m2 = again.messages().single { it.id == "m2" }
        assertEquals(listOf("READ", 105L, 900L, true), listOf(m2.status, m2.statusAtSec, m2.expiresAtSec, m2.readSent))
        assertArrayEquals(byteArrayOf(7), again.image("m1"))
        val c = again.contact("peer")!!
        assertTrue(c.verified && c.nearbyMuted)
        assertEquals("Ala", c.fullName)
        // An upsert replaces the whole row.
        again.upsertContact(ContactRow("peer", null, blocked = true))
        // The new row gave no full name, so the old "Ala" is gone rather than merged in.
        assertNull(again.contact("peer")!!.fullName)

        // Removes the peer's messages but not its contact: afterwards m1 counts 0 and the contact
        // list still has one row.
        again.deleteConversation("peer")
        assertEquals(0, again.messageCount("m1"))
        assertEquals(1, again.contacts().size)
    }

    @Test
    fun aPassphraseSealedUnderALostKeyIsNotOpened() = worker {
        open().app().upsertContact(ContactRow("peer", null))
        db!!.close()
        // Nulled because the database is already closed, so the @After hook does not close it
        // again.
        db = null
        // Deletes the key under the same alias HopDatabase seals its passphrase with, while the
        // sealed passphrase stays on disk.
        KeystoreVault("hop_db_wrap_v1").deleteKey()
        try {
            // Only VaultKeyLostException is caught; a successful open reaches the AssertionError,
            // and any other exception fails the test.
            open()
            throw AssertionError("opened without its key")
        } catch (e: VaultKeyLostException) {
            // start-over path
        }
        // After discard, open() builds a new database, so the contact written before is gone.
        HopDatabase.discard(ctx)
        assertTrue(open().app().contacts().isEmpty())
    }

    @Test
    fun meshStoreRoundTripsThroughMeshDao() = worker {
        val store = RoomMeshStore(open().mesh())
        val crypto = BouncyCastleCrypto()
        val me = crypto.generateIdentity()
        val other = crypto.generateIdentity()
        val now = 1_760_000_000_000L
        // Builds a signed broadcast; passing id lets two senders share one packet id.
        fun packet(from: app.hop.core.crypto.IdentityKeys, id: PacketId = PacketId.generate(now, SystemRandom)): Packet =
            crypto.signPacket(
                from,
                Packet.unsigned(
                    PacketType.BROADCAST, id, from.keyBundle.signingKey, NodeId.BROADCAST,
                    BroadcastPayload("hello all", "Ann").encode(),
                    hopLimit = Protocol.policy(PacketType.BROADCAST).defaultHopLimit,
                ),
            )
        val p = packet(me)
        val same = packet(other, p.packetId)
        store.savePacket(StoredPacket(p, now, own = true, forwardedTo = setOf(other.nodeId), source = "lan"))
        store.savePacket(StoredPacket(same, now, own = false, forwardedTo = emptySet()))
        // Two rows for one packet id: stored packets are told apart by sender as well as id.
        assertEquals(2, store.loadPackets().size)
        val mine = store.loadPackets().single { it.own }
        assertEquals(setOf(other.nodeId), mine.forwardedTo)
        assertEquals("lan", mine.source)
        // With a sender given, only that sender's copy goes; the next assertion sees just me's
        // copy left.
        store.deletePacket(p.packetId, other.nodeId)
        assertEquals(listOf(me.nodeId), store.loadPackets().map { it.packet.senderId })
        store.deletePacket(p.packetId)
        assertTrue(store.loadPackets().isEmpty())

        val a = SeenRecord(p.packetId, now, me.nodeId)
        val b = SeenRecord(p.packetId, now, null)
        store.saveSeen(a)
        store.saveSeen(b)
        // Removes only the exact record a; b, with the same id and a null sender, stays until
        // deleteSeen removes it by id.
        store.deleteSeenRecords(listOf(a))
        assertEquals(listOf(b), store.loadSeen())
        store.deleteSeen(listOf(p.packetId))
        assertTrue(store.loadSeen().isEmpty())

        val out = OutgoingRecord(p.packetId, other.nodeId, PacketType.BROADCAST, MessageStatus.values().first(), now, now + 1)
        store.saveOutgoing(out)
        assertEquals(listOf(out), store.loadOutgoing())
        store.deleteOutgoing(p.packetId)
        assertTrue(store.loadOutgoing().isEmpty())

        store.saveInbox(InboxRecord(p, now))
        store.saveInbox(InboxRecord(same, now))
        // As with packets, deleting by id and sender leaves the other sender's inbox copy.
        store.deleteInbox(p.packetId, me.nodeId)
        assertEquals(listOf(other.nodeId), store.loadInbox().map { it.packet.senderId })

        assertNull(store.loadVerificationState())
        store.saveVerificationState(byteArrayOf(1, 2))
        // The second save replaces the first, so [3] is loaded back rather than [1, 2].
        store.saveVerificationState(byteArrayOf(3))
        assertArrayEquals(byteArrayOf(3), store.loadVerificationState())
        store.savePartnerState(byteArrayOf(4))
        assertArrayEquals(byteArrayOf(4), store.loadPartnerState())
    }
}
