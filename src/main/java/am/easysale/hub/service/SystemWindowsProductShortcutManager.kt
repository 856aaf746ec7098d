/*
 * Creates and deletes the Windows Start Menu and desktop shortcuts for a product's executable.
 * install and remove first ask the spec provider and do nothing for a product without a spec.
 * shortcutLocations then picks two .lnk paths by scope: per-user known folders, or machine-wide
 * folders taken from environment variables. Per-user shortcuts are written through the COM writer,
 * and machine-wide ones through a PowerShell script run by the command runner.
 */
package am.easysale.hub.service

import am.easysale.hub.core.ProductId
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import java.nio.file.Files
import java.nio.file.Path

class SystemWindowsProductShortcutManager(
    private val specs: WindowsShortcutSpecProvider = TrustedWindowsShortcutSpecs,
    private val environment: Map<String, String> = System.getenv(),
    private val runner: WindowsShortcutCommandRunner = SystemWindowsShortcutCommandRunner(),
    private val scope: WindowsShortcutScope = WindowsShortcutScope.ALL_USERS,
    private val knownFolderPath: (Guid.GUID) -> Path = { folder -> Path.of(Shell32Util.getKnownFolderPath(folder)) },
    private val userWriter: WindowsUnicodeShortcutWriter = SystemWindowsUnicodeShortcutWriter(),
) : WindowsProductShortcutManager {

    override fun install(productId: ProductId, executable: Path) {
        val spec = specs.specFor(productId) ?: return
        val target = executable.toAbsolutePath().normalize()
        // The target is made absolute and normalized before this check, so the path stored in each
        // shortcut does not depend on the current directory.
        require(Files.isRegularFile(target)) { "Windows shortcut target is missing: $target" }
        shortcutLocations(spec).forEach { shortcut ->
            Files.createDirectories(shortcut.parent)
            when (scope) {
                WindowsShortcutScope.CURRENT_USER -> userWriter.write(shortcut, target)
                WindowsShortcutScope.ALL_USERS -> runner.run(powershellCommand(shortcut, target))
            }
            // Success is confirmed by the file itself. A failure stops the loop and leaves any
            // shortcut already written in place.
            if (!Files.isRegularFile(shortcut)) {
                error("Windows shortcut was not created: $shortcut")
            }
        }
    }

    override fun remove(productId: ProductId) {
        val spec = specs.specFor(productId) ?: return
        shortcutLocations(spec).forEach { shortcut ->
            Files.deleteIfExists(shortcut)
        }
    }

    internal fun shortcutLocations(spec: WindowsShortcutSpec): List<Path> {
        // CURRENT_USER resolves through the known-folder lookup and reads no environment variable.
        if (scope == WindowsShortcutScope.CURRENT_USER) {
            return listOf(
                knownFolderPath(KnownFolders.FOLDERID_Programs)
                    .resolve("EasySale")
                    .resolve("${spec.displayName}.lnk"),
                knownFolderPath(KnownFolders.FOLDERID_Desktop)
                    .resolve("${spec.displayName}.lnk"),
            ).map { path -> path.toAbsolutePath().normalize() }
        }
        // Example: ProgramData=C:\ProgramData and displayName "App" give
        // C:\ProgramData\Microsoft\Windows\Start Menu\Programs\EasySale\App.lnk.
        val commonStartMenu = requiredEnvironmentPath("ProgramData")
            .resolve("Microsoft")
            .resolve("Windows")
            .resolve("Start Menu")
            .resolve("Programs")
            .resolve("EasySale")
            .resolve("${spec.displayName}.lnk")
        val publicDesktop = requiredEnvironmentPath("PUBLIC")
            .resolve("Desktop")
            .resolve("${spec.displayName}.lnk")
        return listOf(commonStartMenu, publicDesktop).map { path -> path.toAbsolutePath().normalize() }
    }

    internal fun powershellCommand(shortcut: Path, target: Path): List<String> {
        val shortcutLiteral = powershellSingleQuoted(shortcut.toString())
        val targetLiteral = powershellSingleQuoted(target.toString())
        val workingDirectoryLiteral = powershellSingleQuoted(requireNotNull(target.parent).toString())
        // The ",0" suffix selects the executable's first icon.
        val iconLiteral = powershellSingleQuoted("$target,0")
        val script = listOf(
            "\$shell = New-Object -ComObject WScript.Shell",
            "\$shortcut = \$shell.CreateShortcut($shortcutLiteral)",
            "\$shortcut.TargetPath = $targetLiteral",
            "\$shortcut.WorkingDirectory = $workingDirectoryLiteral",
            "\$shortcut.IconLocation = $iconLiteral",
            "\$shortcut.Save()",
        ).joinToString("; ")
        return listOf(
            powershellExecutable(),
            "-NoProfile",
            "-NonInteractive",
            "-ExecutionPolicy",
            "Bypass",
            "-Command",
            script,
        )
    }

    private fun requiredEnvironmentPath(name: String): Path {
        // Keys are matched ignoring case because Windows environment names are case-insensitive. A
        // blank value fails the same way as an absent one.
        val value = environment.entries
            .firstOrNull { (key, _) -> key.equals(name, ignoreCase = true) }
            ?.value
            ?.takeIf(String::isNotBlank)
        return value?.let(Path::of) ?: error("Windows environment variable $name is unavailable")
    }

    private fun powershellExecutable(): String {
        val systemRoot = environment.entries
            .firstOrNull { (key, _) -> key.equals("SystemRoot", ignoreCase = true) }
            ?.value
            ?.takeIf(String::isNotBlank)
        // Without SystemRoot, the bare name is used and the process search path finds it.
        return systemRoot?.let {
            Path.of(it, "System32", "WindowsPowerShell", "v1.0", "powershell.exe").toString()
        } ?: "powershell.exe"
    }

    // Single-quoted PowerShell literals expand nothing, and an embedded quote is doubled:
    // C:\O'Brien becomes 'C:\O''Brien'.
    private fun powershellSingleQuoted(value: String): String =
        "'${value.replace("'", "''")}'"
}
