/*
 * Runs a Windows named-pipe server that serves one client at a time, passing each connection to
 * handleHubIpcSession with the shared handler. serve loops: create the pipe, wait for a client,
 * run the session, flush, disconnect and close, and repeat while running is true. close may run on
 * another thread. It clears running, connects as a client to wake a waiting ConnectNamedPipe, and
 * closes the current handle.
 */
package am.easysale.hub.service

import am.easysale.hub.core.windowsNamedPipePath
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class WindowsNamedPipeHubServer(
    pipeId: String,
    private val handler: HubCommandHandler,
) : HubIpcServer {
    private val pipePath = windowsNamedPipePath(pipeId)
    private val running = AtomicBoolean(false)
    /**
     * Whichever side clears this with compareAndSet or getAndSet closes the handle, so serve and
     * close never both close it.
     */
    private val currentHandle = AtomicReference<WinNT.HANDLE?>(null)

    override suspend fun serve() = withContext(Dispatchers.IO) {
        require(isWindows()) { "Windows named-pipe server can run only on Windows" }
        // A second serve fails while one is active. The outer finally resets the flag, so serve
        // can be called again later.
        check(running.compareAndSet(false, true)) { "Hub IPC server is already running" }
        try {
            WindowsPipeSecurityAttributes().use { security ->
                var firstInstance = true
                while (running.get()) {
                    val handle = createPipe(security.attributes, firstInstance)
                    firstInstance = false
                    currentHandle.set(handle)
                    // If close ran before the set, it could not see this handle, so serve must
                    // release it here instead of waiting for a client forever.
                    if (!running.get()) {
                        closeCurrentHandle(handle)
                        break
                    }
                    try {
                        // False means the client left before ConnectNamedPipe returned, so the
                        // session is skipped and the pipe recreated.
                        val connected = connectWindowsHubPipe(handle)
                        if (connected && running.get()) {
                            handleHubIpcSession(
                                input = WindowsHandleInputStream(handle),
                                output = WindowsHandleOutputStream(handle),
                                handler = handler,
                            )
                            // DisconnectNamedPipe discards unread data, so the flush waits until
                            // the client has read the reply.
                            Kernel32.INSTANCE.FlushFileBuffers(handle)
                        }
                    } catch (error: IOException) {
                        // After close the handle is released under the blocked call, so the
                        // resulting IOException is ignored and the loop condition ends serve.
                        if (running.get()) throw error
                    } finally {
                        if (running.get()) {
                            runCatching { Kernel32.INSTANCE.DisconnectNamedPipe(handle) }
                        }
                        closeCurrentHandle(handle)
                    }
                }
            }
        } finally {
            running.set(false)
            currentHandle.getAndSet(null)?.let(::closeNativeHandle)
        }
    }

    private fun createPipe(securityAttributes: WinBase.SECURITY_ATTRIBUTES, firstInstance: Boolean): WinNT.HANDLE {
        val handle = Kernel32.INSTANCE.CreateNamedPipe(
            pipePath,
            windowsPipeOpenMode(firstInstance),
            WinBase.PIPE_TYPE_BYTE or WinBase.PIPE_REJECT_REMOTE_CLIENTS,
            1,
            PIPE_BUFFER_BYTES,
            PIPE_BUFFER_BYTES,
            PIPE_DEFAULT_TIMEOUT_MILLIS,
            securityAttributes,
        )
        if (WinBase.INVALID_HANDLE_VALUE == handle) {
            throw win32IOException("CreateNamedPipe", Kernel32.INSTANCE.GetLastError())
        }
        return handle
    }

    private fun closeCurrentHandle(handle: WinNT.HANDLE) {
        // Fails if close already took the handle, which prevents a second close.
        if (currentHandle.compareAndSet(handle, null)) {
            closeNativeHandle(handle)
        }
    }

    override fun close() {
        running.set(false)
        wakeBlockedConnect()
        currentHandle.getAndSet(null)?.let(::closeNativeHandle)
    }

    /**
     * The client open makes a blocked ConnectNamedPipe return. If no pipe is listening, CreateFile
     * fails and nothing is closed.
     */
    private fun wakeBlockedConnect() {
        val handle = Kernel32.INSTANCE.CreateFile(
            pipePath,
            WinNT.GENERIC_READ or WinNT.GENERIC_WRITE,
            0,
            null,
            WinNT.OPEN_EXISTING,
            WinNT.FILE_ATTRIBUTE_NORMAL,
            null,
        )
        if (handle != null && WinBase.INVALID_HANDLE_VALUE != handle) {
            closeNativeHandle(handle)
        }
    }
}

// Denies network logons; full access for SYSTEM and administrators, read/write for interactive users.
const val WINDOWS_HUB_PIPE_SDDL =
    "D:P(D;;GA;;;NU)(A;;GA;;;SY)(A;;GA;;;BA)(A;;GRGW;;;IU)"

fun connectWindowsHubPipe(handle: WinNT.HANDLE): Boolean {
    // ERROR_PIPE_CONNECTED means the client connected between CreateNamedPipe and this call, which
    // still counts as connected.
    if (Kernel32.INSTANCE.ConnectNamedPipe(handle, null)) return true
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
    // Written as offset <= size - length so the sum cannot overflow Int. For example, with size 10
    // and offset 4, length 6 passes and length 7 fails.
    require(offset >= 0 && length >= 0 && offset <= buffer.size - length) { "Invalid byte buffer range" }
}

internal fun closeNativeHandle(handle: WinNT.HANDLE) {
    Kernel32.INSTANCE.CloseHandle(handle)
}

internal fun win32IOException(operation: String, error: Int): IOException {
    val detail = runCatching { Kernel32Util.formatMessage(error).trim() }.getOrElse { "Win32 error $error" }
    return IOException("$operation failed ($error): $detail")
}

internal fun isWindows(): Boolean = System.getProperty("os.name").orEmpty().contains("windows", ignoreCase = true)

internal const val SDDL_REVISION_1 = 1
private const val FILE_FLAG_FIRST_PIPE_INSTANCE = 0x00080000
internal const val PIPE_BUFFER_BYTES = 65536
internal const val PIPE_DEFAULT_TIMEOUT_MILLIS = 5_000
