package am.easysale.hub.macossecurity

import com.sun.jna.Function
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

/**
 * SMAppService status of a launch daemon.
 */
enum class MacOsAppServiceStatus {
    ENABLED,
    REQUIRES_APPROVAL,
    NOT_REGISTERED,
    NOT_FOUND,
}

/**
 * The status after register or unregister, with the system's error text when the call failed.
 */
data class MacOsDaemonServiceResult(
    val status: MacOsAppServiceStatus,
    val errorMessage: String? = null,
)

/**
 * Manages a launch daemon bundled in the running application, named by its plist in
 * Contents/Library/LaunchDaemons.
 */
interface MacOsDaemonServiceController {
    fun status(plistName: String): MacOsAppServiceStatus

    fun register(plistName: String): MacOsDaemonServiceResult

    fun unregister(plistName: String): MacOsDaemonServiceResult

    /**
     * Opens System Settings at General > Login Items, where the user approves the daemon.
     */
    fun openSystemSettingsLoginItems()
}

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

    private fun service(plistName: String): Pointer =
        requireNotNull(ObjC.send(ObjC.smAppService(), "daemonServiceWithPlistName:", ObjC.nsString(plistName))) {
            "SMAppService returned no daemon service for $plistName"
        }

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
        val succeeded = ObjC.msgSend.invoke(Byte::class.javaPrimitiveType, arrayOf(service, ObjC.selector(selector), error)) as Byte
        val errorMessage = if (succeeded.toInt() == 0) error.value?.let(ObjC::localizedDescription) else null
        return MacOsDaemonServiceResult(statusOf(service), errorMessage)
    }
}

/**
 * Minimal Objective-C runtime access. Every message is sent with a fixed argument list, as
 * objc_msgSend must not be called as a variadic function on arm64.
 */
private object ObjC {
    private val runtime = NativeLibrary.getInstance("/usr/lib/libobjc.A.dylib")

    // Held so the frameworks defining SMAppService and NSString stay loaded.
    private val serviceManagement =
        NativeLibrary.getInstance("/System/Library/Frameworks/ServiceManagement.framework/ServiceManagement")
    private val foundation = NativeLibrary.getInstance("/System/Library/Frameworks/Foundation.framework/Foundation")
    val msgSend: Function = runtime.getFunction("objc_msgSend")

    fun smAppService(): Pointer = objcClass("SMAppService")

    fun objcClass(name: String): Pointer =
        requireNotNull(runtime.getFunction("objc_getClass").invokePointer(arrayOf(name))) { "Objective-C class $name is missing" }

    fun selector(name: String): Pointer = runtime.getFunction("sel_registerName").invokePointer(arrayOf(name))

    fun send(receiver: Pointer, selectorName: String, vararg arguments: Any): Pointer? =
        msgSend.invokePointer(arrayOf(receiver, selector(selectorName), *arguments))

    fun nsString(value: String): Pointer =
        requireNotNull(send(objcClass("NSString"), "stringWithUTF8String:", value.toByteArray(Charsets.UTF_8) + 0)) {
            "NSString could not be created"
        }

    fun localizedDescription(error: Pointer): String? =
        send(error, "localizedDescription")?.let { send(it, "UTF8String") }?.getString(0, "UTF-8")

    /**
     * Drains the autoreleased objects of [block], as JVM threads have no autorelease pool.
     */
    fun <T> withPool(block: () -> T): T {
        val pool = runtime.getFunction("objc_autoreleasePoolPush").invokePointer(emptyArray<Any>())
        try {
            return block()
        } finally {
            runtime.getFunction("objc_autoreleasePoolPop").invokeVoid(arrayOf(pool))
        }
    }
}
