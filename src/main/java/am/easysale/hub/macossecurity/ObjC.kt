/*
 * Reaches the Objective-C runtime through JNA to look up classes, register selectors and send
 * messages that return pointers. Callers build strings with nsString, send messages with send and
 * wrap each batch in withPool, so autoreleased objects are drained. The libraries load when the
 * object is first used.
 */
package am.easysale.hub.macossecurity

import com.sun.jna.Function
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer

/**
 * Minimal Objective-C runtime access. Every message is sent with a fixed argument list, as
 * objc_msgSend must not be called as a variadic function on arm64.
 */
internal object ObjC {
    private val runtime = NativeLibrary.getInstance("/usr/lib/libobjc.A.dylib")

    // Held so the frameworks defining SMAppService and NSString stay loaded.
    private val serviceManagement =
        NativeLibrary.getInstance("/System/Library/Frameworks/ServiceManagement.framework/ServiceManagement")
    private val foundation = NativeLibrary.getInstance("/System/Library/Frameworks/Foundation.framework/Foundation")
    /**
     * Public so callers that need a non-pointer return, such as a Long or a BOOL byte, can invoke
     * it with their own return type.
     */
    val msgSend: Function = runtime.getFunction("objc_msgSend")

    fun smAppService(): Pointer = objcClass("SMAppService")

    fun objcClass(name: String): Pointer =
        requireNotNull(runtime.getFunction("objc_getClass").invokePointer(arrayOf(name))) { "Objective-C class $name is missing" }

    fun selector(name: String): Pointer = runtime.getFunction("sel_registerName").invokePointer(arrayOf(name))

    /**
     * Arguments follow the receiver and selector in order; a nil reply comes back as null.
     */
    fun send(receiver: Pointer, selectorName: String, vararg arguments: Any): Pointer? =
        msgSend.invokePointer(arrayOf(receiver, selector(selectorName), *arguments))

    /**
     * Appends a zero byte, because stringWithUTF8String: reads a C string up to its terminator.
     */
    fun nsString(value: String): Pointer =
        requireNotNull(send(objcClass("NSString"), "stringWithUTF8String:", value.toByteArray(Charsets.UTF_8) + 0)) {
            "NSString could not be created"
        }

    /**
     * Gives null if either message returns nil.
     */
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
            // The pop runs even when block throws, so no pushed pool is left behind.
            runtime.getFunction("objc_autoreleasePoolPop").invokeVoid(arrayOf(pool))
        }
    }
}
