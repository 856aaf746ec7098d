/*
 * Runs a HubServiceProcess as a Windows service. runDispatcher passes serviceMain to
 * StartServiceCtrlDispatcher, which blocks the calling thread while the service runs.
 * runServiceMain registers the control handler, reports START_PENDING, builds and runs the
 * process, reports RUNNING from the process callback, and reports STOPPED when the run ends or
 * fails. Stop and shutdown controls arrive on the dispatcher's thread and call requestStop.
 * stopping, process and statusHandle are therefore shared across threads and are atomic or
 * volatile.
 */
package am.easysale.hub.service

import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.Winsvc
import kotlinx.coroutines.runBlocking
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

class WindowsHubServiceHost(
    private val serviceName: String = "EasySaleHubService",
    private val processFactory: () -> HubServiceProcess,
) {
    /**
     * Set once by requestStop. It is checked both before the process runs and in its callback, so
     * a stop that arrives during start-up still closes the process.
     */
    private val stopping = AtomicBoolean(false)

    @Volatile
    private var process: HubServiceProcess? = null

    @Volatile
    private var statusHandle: Winsvc.SERVICE_STATUS_HANDLE? = null

    /**
     * STOP and SHUTDOWN both start a stop and report success. INTERROGATE is answered NO_ERROR
     * without a new status, and every other control gets ERROR_CALL_NOT_IMPLEMENTED.
     */
    private val controlHandler = Winsvc.HandlerEx { control, _, _, _ ->
        when (control) {
            Winsvc.SERVICE_CONTROL_STOP, Winsvc.SERVICE_CONTROL_SHUTDOWN -> {
                requestStop()
                WinError.NO_ERROR
            }
            Winsvc.SERVICE_CONTROL_INTERROGATE -> WinError.NO_ERROR
            else -> WinError.ERROR_CALL_NOT_IMPLEMENTED
        }
    }

    private val serviceMain = Winsvc.SERVICE_MAIN_FUNCTION { _, _ -> runServiceMain() }

    fun runDispatcher() {
        require(isWindows()) { "Windows Service host can run only on Windows" }
        val started = Advapi32.INSTANCE.StartServiceCtrlDispatcher(
            windowsServiceTable(serviceName, serviceMain),
        )
        if (!started) throw windowsServiceException("StartServiceCtrlDispatcher")
    }

    private fun runServiceMain() {
        val handle = Advapi32.INSTANCE.RegisterServiceCtrlHandlerEx(
            serviceName,
            controlHandler,
            Pointer.NULL,
        ) ?: throw windowsServiceException("RegisterServiceCtrlHandlerEx")
        statusHandle = handle

        // Gives the manager a 10-second wait hint while the process is created; setStatus adds
        // checkpoint 1 for this pending state.
        setStatus(Winsvc.SERVICE_START_PENDING, 0, WinError.NO_ERROR, 0, 10_000)
        try {
            val serviceProcess = processFactory()
            process = serviceProcess
            // A stop came in while processFactory ran, so the process is closed without ever
            // running.
            if (stopping.get()) {
                serviceProcess.close()
            } else {
                runBlocking {
                    serviceProcess.runUntilStopped {
                        // When runUntilStopped invokes this callback, RUNNING is reported only if
                        // no stop is pending; otherwise the process is closed.
                        if (stopping.get()) {
                            serviceProcess.close()
                        } else {
                            setStatus(
                                Winsvc.SERVICE_RUNNING,
                                Winsvc.SERVICE_ACCEPT_STOP or Winsvc.SERVICE_ACCEPT_SHUTDOWN,
                                WinError.NO_ERROR,
                                0,
                                0,
                            )
                        }
                    }
                }
            }
        } catch (failure: Throwable) {
            // Any Throwable ends the service with STOPPED, ERROR_SERVICE_SPECIFIC_ERROR and
            // service code 1. The failure is not rethrown to the dispatcher.
            process = null
            setStatus(Winsvc.SERVICE_STOPPED, 0, WinError.ERROR_SERVICE_SPECIFIC_ERROR, 1, 0)
            statusHandle = null
            return
        }
        process = null
        setStatus(Winsvc.SERVICE_STOPPED, 0, WinError.NO_ERROR, 0, 0)
        statusHandle = null
    }

    private fun requestStop() {
        // compareAndSet lets repeated stop or shutdown controls act only once.
        if (!stopping.compareAndSet(false, true)) return
        setStatus(Winsvc.SERVICE_STOP_PENDING, 0, WinError.NO_ERROR, 0, 10_000)
        // Close errors are swallowed so the handler still returns NO_ERROR.
        runCatching { process?.close() }
    }

    private fun setStatus(
        state: Int,
        controlsAccepted: Int,
        win32ExitCode: Int,
        serviceSpecificExitCode: Int,
        waitHintMilliseconds: Int,
    ) {
        // Does nothing before the handler is registered or after the service has stopped, because
        // the handle is null then.
        val handle = statusHandle ?: return
        val status = Winsvc.SERVICE_STATUS().apply {
            dwServiceType = WinNT.SERVICE_WIN32_OWN_PROCESS
            dwCurrentState = state
            dwControlsAccepted = controlsAccepted
            dwWin32ExitCode = win32ExitCode
            dwServiceSpecificExitCode = serviceSpecificExitCode
            // Pending states get checkpoint 1 and all other states get 0.
            dwCheckPoint = if (
                state == Winsvc.SERVICE_START_PENDING || state == Winsvc.SERVICE_STOP_PENDING
            ) 1 else 0
            dwWaitHint = waitHintMilliseconds
        }
        // Copies the Kotlin field values into the structure's native memory before the native call
        // reads it.
        status.write()
        if (!Advapi32.INSTANCE.SetServiceStatus(handle, status)) {
            throw windowsServiceException("SetServiceStatus")
        }
    }
}

/**
 * toArray(2) allocates both entries in one contiguous block. The second entry, with null name and
 * procedure, marks the end of the table.
 */
fun windowsServiceTable(
    serviceName: String,
    serviceMain: Winsvc.SERVICE_MAIN_FUNCTION,
): Array<Winsvc.SERVICE_TABLE_ENTRY> {
    // The dispatcher expects the entries in one contiguous block, terminated by an empty entry.
    @Suppress("UNCHECKED_CAST")
    val table = Winsvc.SERVICE_TABLE_ENTRY().toArray(2) as Array<Winsvc.SERVICE_TABLE_ENTRY>
    table[0].lpServiceName = serviceName
    table[0].lpServiceProc = serviceMain
    table[0].write()
    table[1].lpServiceName = null
    table[1].lpServiceProc = null
    table[1].write()
    return table
}

/**
 * Reads GetLastError at once, so it must be called straight after the failing Win32 call. If
 * formatting the message fails, it falls back to the bare error code.
 */
internal fun windowsServiceException(operation: String): IOException {
    val errorCode = Kernel32.INSTANCE.GetLastError()
    val message = runCatching { Kernel32Util.formatMessage(errorCode).trim() }.getOrDefault("Win32 error $errorCode")
    return IOException("$operation failed ($errorCode): $message")
}
