/*
 * Controls launch daemons by sending messages to SMAppService. Each public call opens an
 * autorelease pool, looks up the daemon service by plist name, then reads its status or calls
 * register or unregister. Raw status numbers are mapped to MacOsAppServiceStatus, and failed
 * changes carry the NSError description.
 */
package am.easysale.hub.macossecurity

import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

/**
 * Calls SMAppService through the Objective-C runtime. Nothing native is loaded until the first
 * call, so constructing it on another OS is safe.
 */
class SystemMacOsDaemonServiceController : MacOsDaemonServiceController {
    override fun status(plistName: String): MacOsAppServiceStatus =
        ObjC.withPool { statusOf(service(plistName)) }

    override fun register(plistName: String): MacOsDaemonServiceResult =
        ObjC.withPool { change(service(plistName), "registerAndReturnError:") }

    override fun unregister(plistName: String): MacOsDaemonServiceResult =
        ObjC.withPool { change(service(plistName), "unregisterAndReturnError:") }

    override fun openSystemSettingsLoginItems() {
        ObjC.withPool { ObjC.send(ObjC.smAppService(), "openSystemSettingsLoginItems") }
    }

    /**
     * nsString returns an autoreleased object, so this must run inside withPool, as every public
     * method does.
     */
    private fun service(plistName: String): Pointer =
        requireNotNull(ObjC.send(ObjC.smAppService(), "daemonServiceWithPlistName:", ObjC.nsString(plistName))) {
            "SMAppService returned no daemon service for $plistName"
        }

    /**
     * Any raw value outside 0..3 throws IllegalStateException through error.
     */
    private fun statusOf(service: Pointer): MacOsAppServiceStatus {
        // The values of SMAppServiceStatus.
        return when (val raw = ObjC.msgSend.invokeLong(arrayOf(service, ObjC.selector("status")))) {
            0L -> MacOsAppServiceStatus.NOT_REGISTERED
            1L -> MacOsAppServiceStatus.ENABLED
            2L -> MacOsAppServiceStatus.REQUIRES_APPROVAL
            3L -> MacOsAppServiceStatus.NOT_FOUND
            else -> error("Unknown SMAppService status: $raw")
        }
    }

    private fun change(service: Pointer, selector: String): MacOsDaemonServiceResult {
        val error = PointerByReference()
        // The selectors return an Objective-C BOOL, read here as one byte; the NSError
        // out-parameter is passed by reference.
        val succeeded = ObjC.msgSend.invoke(Byte::class.javaPrimitiveType, arrayOf(service, ObjC.selector(selector), error)) as Byte
        // On success any error value is ignored; on failure a missing NSError gives a null
        // message.
        val errorMessage = if (succeeded.toInt() == 0) error.value?.let(ObjC::localizedDescription) else null
        // The status is read again after the change, so the result reflects the service after the
        // attempt, whether it succeeded or not.
        return MacOsDaemonServiceResult(statusOf(service), errorMessage)
    }
}
