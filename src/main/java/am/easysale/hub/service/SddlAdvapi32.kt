/*
 * Declares a JNA binding to the Windows Advapi32 library with one call that converts an SDDL
 * string into a binary security descriptor; INSTANCE loads it once with Unicode options.
 */
package am.easysale.hub.service

import com.sun.jna.Native
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

internal interface SddlAdvapi32 : StdCallLibrary {
    fun ConvertStringSecurityDescriptorToSecurityDescriptor(
        stringSecurityDescriptor: String,
        stringSDRevision: Int,
        securityDescriptor: PointerByReference,
        securityDescriptorSize: IntByReference?,
    ): Boolean

    companion object {
        val INSTANCE: SddlAdvapi32 = Native.load("Advapi32", SddlAdvapi32::class.java, W32APIOptions.UNICODE_OPTIONS)
    }
}
