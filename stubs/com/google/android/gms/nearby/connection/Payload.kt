// Stand-in for Google Play services Nearby Connections (not served here): byte payloads and transfer
// updates.
package com.google.android.gms.nearby.connection

import android.net.Uri
import java.io.InputStream
import java.util.concurrent.atomic.AtomicLong

class Payload private constructor(val id: Long, val type: Int, private val bytes: ByteArray?) {
    object Type {
        const val BYTES = 1
        const val FILE = 2
        const val STREAM = 3
    }

    /** A file payload; only bytes are ever made here. */
    class File private constructor(private val uri: Uri?) {
        fun asUri(): Uri? = uri
        fun close() {}
    }

    /** A stream payload; only bytes are ever made here. */
    class Stream private constructor(private val input: InputStream) {
        fun close() = input.close()
    }

    fun asBytes(): ByteArray? = bytes
    fun asFile(): File? = null
    fun asStream(): Stream? = null

    companion object {
        private val ids = AtomicLong()

        @JvmStatic
        fun fromBytes(bytes: ByteArray) = Payload(ids.incrementAndGet(), Type.BYTES, bytes)
    }
}

class PayloadTransferUpdate(val payloadId: Long, val status: Int, val totalBytes: Long) {
    object Status {
        const val SUCCESS = 1
        const val FAILURE = 2
        const val CANCELED = 4
    }
}
