/*
 * Converts WINDOWS_HUB_PIPE_SDDL into a native security descriptor wrapped in SECURITY_ATTRIBUTES
 * for CreateNamedPipe. The descriptor memory is allocated by Windows, so attributes is valid only
 * until close frees it. serve keeps one instance open across every pipe it creates.
 */
package am.easysale.hub.service

import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.ptr.PointerByReference

internal class WindowsPipeSecurityAttributes : AutoCloseable {
    private val descriptor: Pointer
    val attributes: WinBase.SECURITY_ATTRIBUTES

    init {
        val descriptorReference = PointerByReference()
        val converted = SddlAdvapi32.INSTANCE.ConvertStringSecurityDescriptorToSecurityDescriptor(
            WINDOWS_HUB_PIPE_SDDL,
            SDDL_REVISION_1,
            descriptorReference,
            null,
        )
        if (!converted) {
            throw win32IOException(
                "ConvertStringSecurityDescriptorToSecurityDescriptor",
                Kernel32.INSTANCE.GetLastError(),
            )
        }
        // A successful conversion is still checked for a null pointer, so descriptor is never
        // null.
        descriptor = descriptorReference.value
            ?: throw IllegalArgumentException("Windows security descriptor is missing")

        attributes = WinBase.SECURITY_ATTRIBUTES().apply {
            lpSecurityDescriptor = descriptor
            bInheritHandle = false
            // Copies the field values into native memory so the native call sees them.
            write()
        }
    }

    override fun close() {
        Kernel32Util.freeLocalMemory(descriptor)
    }
}
