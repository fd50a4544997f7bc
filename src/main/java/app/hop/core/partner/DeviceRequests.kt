package app.hop.core.partner

import app.hop.core.crypto.CryptoProvider
import app.hop.core.crypto.IdentityKeys
import app.hop.core.crypto.X25519Keys
import app.hop.core.model.RandomSource
import java.io.IOException
import kotlin.math.abs

/**
 * Seal and open the two requests that reach a partner device.
 */
object DeviceRequests {

    /** Largest request or response body accepted, in bytes. */
    const val MAX_BODY = 2048

    /** Longest device name sent in a pairing request. */
    const val MAX_DEVICE_NAME = 40

    const val MAX_PAIR_CODE = 64

    /** Nonce length. */
    const val NONCE_SIZE = 16

    /**
     * Seal a [PairRequest] for the partner named by [pairCode].
     *
     * [deviceName] is untrusted input from the local user. It is
     * trimmed, truncated to [DeviceRequests.MAX_DEVICE_NAME] and
     * stripped of unsafe characters; a name left blank becomes
     * "HOP Partner".
     *
     * @throws IllegalArgumentException if [pairCode] is not a pairing
     *   code, or [nonce] is not [NONCE_SIZE] bytes.
     */
    @Throws(IOException::class)
    fun pair(
        crypto: CryptoProvider,
        identity: IdentityKeys,
        pairCode: String,
        deviceName: String,
        at: Long,
        nonce: ByteArray,
    ): ByteArray {
        // Throws IllegalArgumentException before the nonce is checked, so a call with both a bad
        // code and a bad nonce reports the code.
        val partner = requireNotNull(PairCodes.parse(pairCode)) { "not a pairing code" }
        // Order matters: truncation happens before filtering, so a 50-character name keeps its
        // first 40, then loses unsafe characters and can end up shorter. A name made only of
        // unsafe characters becomes blank and takes the default.
        val name = deviceName.trim()
            .take(DeviceRequests.MAX_DEVICE_NAME)
            .filterNot { isUnsafeChar(it) }
            .ifBlank { "HOP Partner" }
        require(nonce.size == DeviceRequests.NONCE_SIZE) { "nonce must be ${DeviceRequests.NONCE_SIZE} bytes" }
        return PairRequest.build(crypto, identity, partner, name, at, nonce).encode()
    }

    /** As [pair], drawing the nonce from [random]. */
    @Throws(IOException::class)
    fun pair(
        crypto: CryptoProvider,
        identity: IdentityKeys,
        pairCode: String,
        deviceName: String,
        at: Long,
        random: RandomSource,
    ): ByteArray = pair(crypto, identity, pairCode, deviceName, at, random.nextBytes(DeviceRequests.NONCE_SIZE))

    /** Seal a [RenewRequest]. */
    fun renew(crypto: CryptoProvider, identity: IdentityKeys, at: Long, nonce: ByteArray): ByteArray {
        require(nonce.size == DeviceRequests.NONCE_SIZE) { "nonce must be ${DeviceRequests.NONCE_SIZE} bytes" }
        return RenewRequest.build(crypto, identity, at, nonce).encode()
    }

    /** As [renew], drawing the nonce from [random]. */
    fun renew(crypto: CryptoProvider, identity: IdentityKeys, at: Long, random: RandomSource): ByteArray =
        renew(crypto, identity, at, random.nextBytes(DeviceRequests.NONCE_SIZE))

    /**
     * Parse [bytes] as a [PairRequest], checking its shape and its
     * signature against [now].
     *
     * The key is inside the message. The size bound is applied before
     * any decoding happens.
     */
    fun verifyPair(
        crypto: CryptoProvider,
        bytes: ByteArray,
        now: Long,
        windowMs: Long = 300_000L,
    ): DeviceCheck<PairRequest> {
        // A body of exactly MAX_BODY (2048) bytes is still parsed.
        if (bytes.size > DeviceRequests.MAX_BODY) return DeviceCheck.Invalid(PartnerProblem.TOO_LARGE)

        val request = try {
            PairRequest.parse(bytes)
        } catch (e: PartnerFormatException) {
            // Format errors become a result with the parser's own problem, not an exception.
            return DeviceCheck.Invalid(e.problem)
        }
        // Rejected before the signature check, so an unusable agreement key is never accepted as
        // signed.
        if (!X25519Keys.isValidPublicKey(request.agreementKey)) {
            return DeviceCheck.Invalid(PartnerProblem.MALFORMED)
        }
        // The pair code must already be in the form PairCodes.parse returns.
        if (PairCodes.parse(request.pairCode) != request.pairCode) {
            return DeviceCheck.Invalid(PartnerProblem.MALFORMED)
        }
        // The window is inclusive and covers both directions: with the default, at = now - 300_000
        // passes and now - 300_001 is stale. This runs before the signature check, so stale
        // requests never reach crypto.verify.
        if (abs(request.at - now) > windowMs) return DeviceCheck.Invalid(PartnerProblem.STALE_REQUEST)
        // The key comes from the request itself, so this only shows the sender holds subjectKey.
        if (!verifies(crypto, request.subjectKey, request.signingInput(), request.signature)) {
            return DeviceCheck.Invalid(PartnerProblem.BAD_SIGNATURE)
        }
        return DeviceCheck.Ok(request)
    }

    /**
     * Parse [bytes] as a [RenewRequest], checking its shape and its
     * signature against [now].
     */
    fun verifyRenew(
        crypto: CryptoProvider,
        bytes: ByteArray,
        now: Long,
        windowMs: Long = 300_000L,
    ): DeviceCheck<RenewRequest> {
        if (bytes.size > DeviceRequests.MAX_BODY) return DeviceCheck.Invalid(PartnerProblem.TOO_LARGE)

        val request = try {
            RenewRequest.parse(bytes)
        } catch (e: PartnerFormatException) {
            return DeviceCheck.Invalid(e.problem)
        }
        if (abs(request.at - now) > windowMs) return DeviceCheck.Invalid(PartnerProblem.STALE_REQUEST)
        if (!verifies(crypto, request.subjectKey, request.signingInput(), request.getSignature())) {
            return DeviceCheck.Invalid(PartnerProblem.BAD_SIGNATURE)
        }
        return DeviceCheck.Ok(request)
    }

    // A bad signature is an answer, not an exception.
    private fun verifies(crypto: CryptoProvider, key: ByteArray, input: ByteArray, signature: ByteArray): Boolean =
        try {
            // Any exception, from the provider or from a malformed key or signature, counts as a
            // failed check.
            crypto.verify(key, input, signature)
        } catch (e: Exception) {
            false
        }
}
