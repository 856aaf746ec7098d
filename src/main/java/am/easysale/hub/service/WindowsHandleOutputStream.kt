/*
 * Adapts a Win32 handle to an OutputStream by calling Kernel32 WriteFile in chunks of at most
 * PIPE_BUFFER_BYTES. Single-byte writes go through the array overload, and any failed call becomes
 * an IOException carrying the last Win32 error.
 */
package am.easysale.hub.service

import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import java.io.IOException
import java.io.OutputStream

internal class WindowsHandleOutputStream(
    private val handle: WinNT.HANDLE,
) : OutputStream() {
    override fun write(value: Int) {
        write(byteArrayOf(value.toByte()), 0, 1)
    }

    override fun write(buffer: ByteArray, offset: Int, length: Int) {
        checkBounds(buffer, offset, length)
        var written = 0
        while (written < length) {
            val chunkLength = minOf(PIPE_BUFFER_BYTES, length - written)
            // WriteFile is given a whole array from index 0, so each slice is copied out first.
            val chunk = buffer.copyOfRange(offset + written, offset + written + chunkLength)
            val writtenCount = IntByReference()
            val writeSucceeded = Kernel32.INSTANCE.WriteFile(
                handle,
                chunk,
                chunk.size,
                writtenCount,
                null,
            )
            if (!writeSucceeded) {
                throw win32IOException("WriteFile", Kernel32.INSTANCE.GetLastError())
            }
            val bytesWritten = writtenCount.value
            // A success that reports zero bytes would never advance written and would loop
            // forever, so it fails instead; partial writes just loop to send the rest.
            if (bytesWritten <= 0) throw IOException("WriteFile completed without writing data")
            written += bytesWritten
        }
    }
}
