package app.hop.core.protocol

import app.hop.core.model.PacketId
import app.hop.core.model.PacketType

/**
 * `FILE_CHUNK` — one ciphertext slice of a file, identified by the file id and a running index.
 *
 * The slice is limited both ways: empty is as malformed as larger than [MAX_CHUNK].
 */
class FileChunkPayload(
    val fileId: PacketId,
    val index: Int,
    ciphertext: ByteArray,
) : Payload {

    private val ct: ByteArray = ciphertext.copyOf()

    val ciphertext: ByteArray get() = ct.copyOf()

    override val type: PacketType get() = PacketType.FILE_CHUNK

    override fun toCbor(): Cbor.Map = Cbor.map(
        1 to Cbor.Bytes(fileId.toByteArray()),
        2 to Cbor.Int(index.toLong()),
        3 to Cbor.Bytes(ct),
    )

    override fun equals(other: Any?): Boolean =
        other is FileChunkPayload && other.fileId == fileId && other.index == index &&
            other.ct.contentEquals(ct)

    /**
     * Leaves out the ciphertext; equal chunks share file id and index, so this still agrees with
     * equals.
     */
    override fun hashCode(): Int = fileId.hashCode() * 31 + index

    companion object {
        /** Largest accepted chunk ciphertext, in bytes. */
        const val MAX_CHUNK = 16400

        /**
         * The lower bound of 1 is what makes an empty slice malformed; the upper bound is
         * MAX_CHUNK.
         */
        fun fromCbor(m: Cbor.Map): FileChunkPayload = FileChunkPayload(
            fileId = PacketId(m.bytes(1, "fileId", ID)),
            index = m.int(2, "index", UINT32),
            ciphertext = m.bytes(3, "chunk", 1..MAX_CHUNK),
        )
    }
}
