package am.easysale.hub.service

import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import java.io.InputStream

internal class WindowsHandleInputStream(
    private val handle: WinNT.HANDLE,
) : InputStream() {
    override fun read(): Int {
        val buffer = ByteArray(1)
        val bytesRead = read(buffer, 0, 1)
        // The mask keeps byte 0xFF as 255 rather than -1, which would read as end of stream.
        return if (bytesRead < 0) -1 else buffer[0].toInt() and 0xFF
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        checkBounds(buffer, offset, length)
        if (length == 0) return 0
        // At most 64 KiB per call, into a fresh array, because ReadFile fills from index 0.
        // Callers must accept short reads.
        val chunk = ByteArray(minOf(length, PIPE_BUFFER_BYTES))
        val readCount = IntByReference()
        val readSucceeded = Kernel32.INSTANCE.ReadFile(handle, chunk, chunk.size, readCount, null)
        if (!readSucceeded) {
            val lastError = Kernel32.INSTANCE.GetLastError()
            return when (lastError) {
                // Broken pipe or pipe being closed: treated as end of stream.
                WinError.ERROR_BROKEN_PIPE, WinError.ERROR_NO_DATA -> -1
                else -> throw win32IOException("ReadFile", lastError)
            }
        }
        val bytesRead = readCount.value
        // The length check above rules out a zero-length request, so zero bytes from a successful
        // ReadFile means end of stream.
        if (bytesRead == 0) return -1
        chunk.copyInto(buffer, offset, 0, bytesRead)
        return bytesRead
    }
}
