@file:JvmName("WindowsNamedPipeHubServerKt")

package am.easysale.hub.service

import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import java.io.IOException

// Denies network logons; full access for SYSTEM and administrators, read/write for interactive users.
const val WINDOWS_HUB_PIPE_SDDL =
    "D:P(D;;GA;;;NU)(A;;GA;;;SY)(A;;GA;;;BA)(A;;GRGW;;;IU)"

fun connectWindowsHubPipe(handle: WinNT.HANDLE): Boolean {
    if (Kernel32.INSTANCE.ConnectNamedPipe(handle, null)) return true
    // ERROR_PIPE_CONNECTED means a client connected before this call and counts as connected;
    // ERROR_NO_DATA means that client already disconnected, so no session runs.
    return when (val error = Kernel32.INSTANCE.GetLastError()) {
        WinError.ERROR_PIPE_CONNECTED -> true
        WinError.ERROR_NO_DATA -> false
        else -> throw win32IOException("ConnectNamedPipe", error)
    }
}

fun windowsPipeOpenMode(firstInstance: Boolean): Int {
    var mode = WinBase.PIPE_ACCESS_DUPLEX
    if (firstInstance) mode = mode or FILE_FLAG_FIRST_PIPE_INSTANCE
    return mode
}

internal fun checkBounds(buffer: ByteArray, offset: Int, length: Int) {
    // Written as offset <= size - length so that offset + length cannot overflow Int.
    require(offset >= 0 && length >= 0 && offset <= buffer.size - length) { "Invalid byte buffer range" }
}

internal fun closeNativeHandle(handle: WinNT.HANDLE) {
    Kernel32.INSTANCE.CloseHandle(handle)
}

internal fun win32IOException(operation: String, error: Int): IOException {
    // Falls back to the bare code when the system message cannot be formatted.
    val detail = runCatching { Kernel32Util.formatMessage(error).trim() }.getOrElse { "Win32 error $error" }
    return IOException("$operation failed ($error): $detail")
}

internal fun isWindows(): Boolean = System.getProperty("os.name").orEmpty().contains("windows", ignoreCase = true)

internal const val SECURITY_DESCRIPTOR_REVISION_1 = 1
private const val FILE_FLAG_FIRST_PIPE_INSTANCE = 0x00080000
internal const val PIPE_BUFFER_BYTES = 65536
internal const val PIPE_DEFAULT_TIMEOUT_MILLIS = 5_000
