/*
 * Splits a byte stream into length-prefixed messages. readFrame and writeFrame use the same header
 * layout and size limit, so a frame written by one side reads back unchanged on the other.
 */
package am.easysale.hub.core

import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream

/**
 * Frames are a 4-byte big-endian length followed by that many bytes.
 */
object HubFrameIo {
    /**
     * 16,777,216 bytes, which bounds both what readFrame allocates from a header and what
     * writeFrame sends.
     */
    private const val MAX_FRAME_BYTES = 16 * 1024 * 1024

    /**
     * Reads until the whole frame arrived, since pipes return short reads. A stream that ends
     * early throws EOFException; a length above the limit throws IllegalArgumentException.
     */
    fun readFrame(input: InputStream): ByteArray {
        val header = input.readNBytes(4)
        if (header.size < 4) throw EOFException("Hub frame header is truncated")
        // Folds the four bytes into an Int, masking each to 0..255; 00 00 01 02 gives 258. A first
        // byte of 0x80 or more gives a negative length, which the range check rejects.
        val length = header.fold(0) { value, byte -> (value shl 8) or (byte.toInt() and 0xff) }
        require(length in 0..MAX_FRAME_BYTES) { "Hub frame length is out of range: $length" }
        val payload = input.readNBytes(length)
        if (payload.size < length) throw EOFException("Hub frame payload is truncated")
        return payload
    }

    /**
     * Writes one frame and flushes it.
     */
    fun writeFrame(output: OutputStream, payload: ByteArray) {
        require(payload.size <= MAX_FRAME_BYTES) { "Hub frame is too large: ${payload.size}" }
        val length = payload.size
        // The shifts put the high byte first; toByte keeps only the low eight bits of each.
        output.write(byteArrayOf((length ushr 24).toByte(), (length ushr 16).toByte(), (length ushr 8).toByte(), length.toByte()))
        output.write(payload)
        // Flushing lets a peer blocked in readFrame get the frame without waiting for more output.
        output.flush()
    }
}
