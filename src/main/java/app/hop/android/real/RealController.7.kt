package app.hop.android.real

import android.os.Handler
import android.os.Looper
import app.hop.android.i18n.tr
import app.hop.android.model.Author
import app.hop.android.model.HopController
import app.hop.android.model.ImportResult
import app.hop.android.ui.screens.codeProblem
import app.hop.android.verify.Connection
import app.hop.android.verify.Connections
import app.hop.core.crypto.ContactCode
import app.hop.core.crypto.IdentityKeys
import app.hop.mesh.SosBoard
import app.hop.runtime.MeshRuntime
import kotlinx.coroutines.delay

class RealController : HopController {
    private lateinit var identity: IdentityKeys

    /**
     * Volatile so the polling in awaitRuntime sees a value set from another thread.
     */
    @Volatile var runtime: MeshRuntime? = null
        private set

    val main = Handler(Looper.getMainLooper())

    val verified: MutableSet<String> = HashSet()
    val mutual = HashSet<String>()

    private val celebrations = Connections()

    /** Waits up to 40 × 250 ms for the runtime to come up; null if it still isn't there. */
    private suspend fun awaitRuntime(): MeshRuntime? {
        repeat(40) {
            runtime?.let { return it }
            delay(250)
        }
        // One last check catches a runtime set during the final 250 ms delay.
        return runtime
    }

    override fun importCode(text: String, scannedInPerson: Boolean, onResult: (ImportResult) -> Unit) {
        onThread {
            val result = importNow(text, scannedInPerson)
            // Posted to the main looper, so onResult always runs on the main thread.
            main.post { onResult(result) }
        }
    }

    private suspend fun importNow(text: String, scannedInPerson: Boolean): ImportResult {
        // Oversized input cannot be a contact code.
        if (text.length > 4096) {
            return ImportResult.Problem(codeProblem(ContactCode.Result.NotHop))
        }
        // The length check comes first, so oversized input fails at once instead of waiting up to
        // 10 s (40 × 250 ms) here.
        val runtime = awaitRuntime()
            ?: return ImportResult.Problem(tr("Sieć jeszcze się uruchamia — spróbuj za chwilę."))
        val origin = if (scannedInPerson) ContactCode.Origin.SCANNED_IN_PERSON else ContactCode.Origin.PASTED
        val contact = runtime.importContact(text, origin)
        val ok = contact.result as? ContactCode.Result.Ok
            ?: return ImportResult.Problem(codeProblem(contact.result))
        val key = ok.card.nodeId.hex()
        if (key == identity.nodeId.hex()) {
            return ImportResult.Problem(tr("To Twój własny kod. Zeskanuj kod osoby obok."))
        }
        // Read before addContactNow so they reflect the state before this import, not after it.
        val wasContact = isContactKey(key)
        val wasMutual = key in mutual
        addContactNow(ok.card, scannedInPerson)
        val name = nameOf(key)
        if (scannedInPerson) {
            celebrations.add(
                key, name, ok.card.nodeId.fingerprint(), Connection.Kind.I_SCANNED,
                contact.verifySent && !wasMutual, !contact.verifySent && !wasMutual, wasContact
            )
            // A peer that was already mutual is confirmed at once; in that case both flags above
            // are false.
            if (wasMutual) celebrations.confirm(key)
        }
        return ImportResult.Added(key, name, key in verified, contact.verifySent)
    }

    override fun dismissConnection(id: Long) {
        onThread { celebrations.dismiss(id) }
    }

    /** Reverts a connection: a former contact is only unverified, a new one is removed again. */
    override fun undoConnection(id: Long) {
        onThread {
            // If find returns null, nothing is dismissed or reverted.
            val connection = celebrations.find(id) ?: return@onThread
            celebrations.dismiss(id)
            if (connection.wasContact) {
                unverifyNow(connection.key)
            } else {
                removeNow(connection.key)
            }
        }
    }

    override fun setFullName(name: String?) {
        // If the runtime is not up within 10 s, the name change is dropped without notice.
        onThread { awaitRuntime()?.setFullName(name) }
    }

    override fun setNickname(peer: String, nickname: String?) {
        onThread { awaitRuntime()?.setNickname(peer, nickname) }
    }

    private fun sosTitle(author: Author): String = when {
        // verified is checked first, so a verified author gets no suffix even if isContact is
        // false.
        author.verified -> tr("SOS: {0}", author.name)
        author.isContact -> tr("SOS: {0} (kontakt niezweryfikowany)", author.name)
        else -> tr("SOS: {0} (spoza kontaktów)", author.name)
    }

    private fun sosAuthor(alarm: SosBoard.Alarm): Author =
        authorOf(keyOf(alarm.sender), alarm.cardName ?: alarm.displayName)
}
