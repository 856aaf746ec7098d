/*
 * Declares two Security framework C functions that JNA binds by name; each returns an OSStatus,
 * where zero means success.
 */
package am.easysale.hub.macossecurity

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

@Suppress("FunctionName")
internal interface SecurityFramework : Library {
    fun AuthorizationCreate(rights: Pointer?, environment: Pointer?, flags: Int, authorization: PointerByReference): Int

    fun AuthorizationMakeExternalForm(authorization: Pointer, externalForm: ByteArray): Int
}
