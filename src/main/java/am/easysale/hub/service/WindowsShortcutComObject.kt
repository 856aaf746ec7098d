/*
 * Wraps a JNA COM pointer to a shortcut object and lets callers query the interface the code
 * labels IPersistFile. Methods on the object are called by vtable slot. Each call passes the
 * object's own pointer as the first argument. Every returned HRESULT goes through
 * checkShortcutResult, so a failure surfaces as an IllegalStateException naming the operation.
 */
package am.easysale.hub.service

import com.sun.jna.Pointer
import com.sun.jna.platform.win32.COM.Unknown
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.PointerByReference

internal class WindowsShortcutComObject(pointer: Pointer) : Unknown(pointer) {
    fun queryPersistFile(): WindowsShortcutComObject {
        val result = PointerByReference()
        val hresult = QueryInterface(
            Guid.REFIID(
                Guid.IID("{0000010b-0000-0000-C000-000000000046}")
            ),
            result
        )
        checkShortcutResult(hresult, "QueryInterface(IPersistFile)")
        // The queried pointer is wrapped as a separate object, so vtable calls on it use that
        // interface's slots.
        return WindowsShortcutComObject(result.value)
    }

    // Invokes the given vtable slot with this object's pointer as the first argument.
    fun call(
        slot: Int,
        operation: String,
        vararg arguments: Any
    ) {
        val result = _invokeNativeObject(
            slot,
            arrayOf(pointer, *arguments),
            WinNT.HRESULT::class.java
        ) as WinNT.HRESULT
        checkShortcutResult(result, operation)
    }
}
