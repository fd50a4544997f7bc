/*
 * Pairs a message-sealing error with a SendFailure reason that callers can report.
 */
package app.hop.core.crypto

class SealException(
    val reason: SendFailure,
    message: String,
    cause: Throwable? = null,
) : IllegalArgumentException(message, cause)
