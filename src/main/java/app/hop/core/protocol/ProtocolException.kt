/*
 * The message is the error name, a colon, then the given text.
 */
package app.hop.core.protocol

class ProtocolException(
    val error: ProtocolError,
    message: String,
) : Exception("$error: $message")
