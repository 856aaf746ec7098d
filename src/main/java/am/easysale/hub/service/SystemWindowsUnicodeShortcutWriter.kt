/*
 * Writes a .lnk file in-process through COM on the calling thread. COM is initialized as
 * apartment-threaded, an IShellLinkW object gets the target, working directory and icon, and then
 * its IPersistFile interface saves it to the shortcut path. Nested finally blocks release both
 * interfaces and uninitialize COM even when a call throws.
 */
package am.easysale.hub.service

import com.sun.jna.WString
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.Ole32
import com.sun.jna.platform.win32.WTypes
import com.sun.jna.ptr.PointerByReference
import java.nio.file.Path

class SystemWindowsUnicodeShortcutWriter : WindowsUnicodeShortcutWriter {

    override fun write(shortcut: Path, target: Path) {
        // If this check throws, the try is never entered, so CoUninitialize only balances a
        // checked CoInitializeEx.
        checkShortcutResult(Ole32.INSTANCE.CoInitializeEx(null, Ole32.COINIT_APARTMENTTHREADED), "CoInitializeEx")
        try {
            val pointer = PointerByReference()
            // CLSID_ShellLink, in-process server, IID_IShellLinkW
            checkShortcutResult(Ole32.INSTANCE.CoCreateInstance(
                Guid.GUID("{00021401-0000-0000-C000-000000000046}"),
                null,
                WTypes.CLSCTX_INPROC_SERVER,
                Guid.GUID("{000214F9-0000-0000-C000-000000000046}"),
                pointer,
            ), "CoCreateInstance(IShellLinkW)")

            val shellLink = WindowsShortcutComObject(pointer.value)
            try {
                // Arguments are vtable slot indices of the named COM methods
                shellLink.call(20, "IShellLinkW.SetPath", WString(target.toString()))
                shellLink.call(9, "IShellLinkW.SetWorkingDirectory", WString(target.parent.toString()))
                shellLink.call(17, "IShellLinkW.SetIconLocation", WString(target.toString()), 0)
                val persistFile = shellLink.queryPersistFile()
                try {
                    persistFile.call(
                        6,
                        "IPersistFile.Save",
                        WString(shortcut.toString()),
                        1,
                    )
                } finally {
                    // Interfaces are released in reverse order of acquisition, whether or not Save
                    // throws.
                    persistFile.Release()
                }
            } finally {
                shellLink.Release()
            }
        } finally {
            Ole32.INSTANCE.CoUninitialize()
        }
    }
}
