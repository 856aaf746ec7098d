package am.easysale.hub.service

import java.nio.file.Path

interface WindowsUnicodeShortcutWriter {
    fun write(
        shortcut: Path,
        target: Path
    )
}
