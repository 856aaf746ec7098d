package am.easysale.hub.service

import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.Winsvc
import java.io.IOException

internal fun isWindows(): Boolean =
    (System.getProperty("os.name") ?: "").contains("windows", ignoreCase = true)

fun windowsServiceTable(
    serviceName: String,
    serviceMain: Winsvc.SERVICE_MAIN_FUNCTION,
): Array<Winsvc.SERVICE_TABLE_ENTRY> {
    // The dispatcher expects the entries in one contiguous block, terminated by an empty entry.
    @Suppress("UNCHECKED_CAST")
    val table = Winsvc.SERVICE_TABLE_ENTRY().toArray(2) as Array<Winsvc.SERVICE_TABLE_ENTRY>
    table[0].lpServiceName = serviceName
    table[0].lpServiceProc = serviceMain
    // write() copies the Kotlin fields into the native block the dispatcher reads; without it the
    // block keeps its old contents.
    table[0].write()
    table[1].lpServiceName = null
    table[1].lpServiceProc = null
    table[1].write()
    return table
}

internal fun windowsServiceException(operation: String): IOException {
    // Read the error code first, because any later Win32 call may overwrite the last-error value.
    val errorCode = Kernel32.INSTANCE.GetLastError()
    val message = runCatching { Kernel32Util.formatMessage(errorCode).trim() }.getOrDefault("Win32 error $errorCode")
    return IOException("$operation failed ($errorCode): $message")
}
