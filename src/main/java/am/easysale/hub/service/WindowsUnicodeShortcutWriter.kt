/*
 * Declares a writer that creates a shortcut file pointing at a target path, plus the HRESULT check
 * the COM shortcut code shares.
 */
package am.easysale.hub.service

import com.sun.jna.platform.win32.WinNT
import java.nio.file.Path

interface WindowsUnicodeShortcutWriter {
    fun write(
        shortcut: Path,
        target: Path
    )
}

internal fun checkShortcutResult(
    result: WinNT.HRESULT,
    operation: String
) {
    // Negative HRESULTs count as failure: 0x80000000 is negative as an Int, so it fails and is
    // reported as eight hex digits.
    check(result.toInt() >= 0) {
        "$operation failed; HRESULT=0x%08X".format(
            result.toInt()
        )
    }
}
