package app.hop.android.partner

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException

/**
 * Real transport: HttpURLConnection, nothing else.
 *
 * The `maxBytes` cap of [get] is enforced twice (Content-Length when given, then while
 * streaming – lying headers exist) because the answer is untrusted input.
 */
object PartnerHttp : PartnerGet {

    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 15_000

    override fun get(url: String, etag: String?, maxBytes: Int): PartnerGet.Response {
        val connection = open(url) ?: return PartnerGet.Response.Failed("bad url")
        return try {
            connection.requestMethod = "GET"
            connection.setRequestProperty("Accept", "application/cbor, image/webp")
            if (etag != null) connection.setRequestProperty("If-None-Match", etag)
            when (val code = connection.responseCode) {
                304 -> PartnerGet.Response.NotModified
                200 -> {
                    val declared = connection.contentLengthLong
                    // contentLengthLong is -1 when the header is absent, so an unknown length
                    // passes here and only the streaming cap applies.
                    if (declared > maxBytes) {
                        PartnerGet.Response.TooLarge
                    } else {
                        val body = connection.inputStream.use { readCapped(it, maxBytes) }
                        if (body == null) {
                            PartnerGet.Response.TooLarge
                        } else {
                            PartnerGet.Response.Ok(body, connection.getHeaderField("ETag"))
                        }
                    }
                }
                else -> PartnerGet.Response.Status(code)
            }
        } catch (e: IOException) {
            PartnerGet.Response.Failed(e.javaClass.simpleName)
        } catch (e: SecurityException) {
            // Missing INTERNET permission.
            PartnerGet.Response.Failed("no network permission")
        } finally {
            // Runs on every path, including the early TooLarge and Status returns.
            connection.disconnect()
        }
    }

    sealed interface Post {
        /** HTTP answered at all, whatever the code said. */
        data class Answer(val code: Int, val body: ByteArray) : Post

        /** Timeout or a reset mid-answer: the request may have arrived. */
        data object Timeout : Post

        /** Nothing left: route, DNS, connection refused, or no network permission. */
        data object Offline : Post
    }

    /**
     * CBOR POST. Reading the answer is best-effort. The split between `Offline` and
     * `Timeout` tells "did not leave" from "may have arrived" apart.
     */
    fun post(url: String, body: ByteArray, maxBytes: Int): Post {
        // An unparseable or non-HTTPS URL never leaves the device, so it counts as Offline.
        val connection = open(url) ?: return Post.Offline
        return try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/cbor")
            connection.setRequestProperty("Accept", "application/cbor")
            // Sends Content-Length up front and streams the body without buffering it again.
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            val code = connection.responseCode
            // Non-2xx answers come on the error stream; a missing or oversized body reads as empty.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            Post.Answer(code, stream?.use { readCapped(it, maxBytes) } ?: ByteArray(0))
        } catch (e: SocketTimeoutException) {
            // These IOException subclasses must stay before the general IOException catch;
            // otherwise they would be reported as Timeout.
            Post.Timeout
        } catch (e: UnknownHostException) {
            Post.Offline
        } catch (e: ConnectException) {
            Post.Offline
        } catch (e: NoRouteToHostException) {
            Post.Offline
        } catch (e: IOException) {
            // Anything else reset mid-answer: the request may have landed.
            Post.Timeout
        } catch (e: SecurityException) {
            Post.Offline
        } finally {
            connection.disconnect()
        }
    }

    private fun open(url: String): HttpURLConnection? {
        val parsed = runCatching { URL(url) }.getOrNull() ?: return null
        // Compare the parsed scheme rather than the raw string; only HTTPS is accepted.
        if (parsed.protocol != "https") return null
        return (parsed.openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            // Conditional requests depend only on the etag passed in, not on a platform cache.
            useCaches = false
            // A 3xx is returned as its own status code instead of being followed to another
            // location.
            instanceFollowRedirects = false
            setRequestProperty("User-Agent", "HOP")
        }
    }

    /** Reads the whole stream, or returns null as soon as it exceeds [max] bytes. */
    @Throws(IOException::class)
    fun readCapped(input: InputStream, max: Int): ByteArray? {
        // Caps the starting capacity at 64 KiB so a large max does not preallocate its whole size.
        val out = ByteArrayOutputStream(minOf(max, 64 * 1024))
        val buffer = ByteArray(8 * 1024)
        var total = 0
        while (true) {
            // Asks for at most one byte past the cap, so an overflow shows up without reading
            // further. With max = 10 and total = 10, it reads 1 byte, total becomes 11, and the
            // function returns null.
            val read = input.read(buffer, 0, minOf(buffer.size, max + 1 - total))
            if (read < 0) return out.toByteArray()
            total += read
            if (total > max) return null
            out.write(buffer, 0, read)
        }
    }
}
