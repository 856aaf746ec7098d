/*
 * Hands a self-update off to the separate Hub Bootstrap process. For the protected macOS install
 * it sends a LaunchHubBootstrap command with the normalised data root to the privileged helper.
 * Otherwise it starts the bootstrap executable directly with --apply and the data root.
 */
package am.easysale.hub.service

import am.easysale.hub.core.MacOsPrivilegedHelperCommand
import am.easysale.hub.core.OperatingSystem
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

class SystemHubBootstrapHandoffLauncher(
    private val operatingSystem: OperatingSystem = JvmPlatformDetector.current().operatingSystem,
    private val macOsHelper: MacOsPrivilegedApplicationHelper = MacOsPrivilegedHelperClient(),
) : HubBootstrapHandoffLauncher {
    override fun launch(runtime: HubSelfUpdateRuntime, dataRoot: Path) {
        // Launch the Bootstrap executable in a separate operating-system process.
        // Protected macOS installs delegate the launch to the privileged helper.
        val targetParent = requireNotNull(runtime.targetDirectory.parent)
        // All three must hold: the system is macOS, the target equals the normalised
        // /Applications/EasySale Hub.app path, and its parent is not writable.
        val protectedMacTarget = operatingSystem == OperatingSystem.MACOS &&
            runtime.targetDirectory == Path.of("/Applications/EasySale Hub.app").toAbsolutePath().normalize() &&
            !Files.isWritable(targetParent)
        if (protectedMacTarget) {
            macOsHelper.execute(
                MacOsPrivilegedHelperCommand.LaunchHubBootstrap(
                    dataRoot = dataRoot.toAbsolutePath().normalize().toString(),
                ),
            )
            return
        }

        val executable = runtime.bootstrapExecutable.toAbsolutePath().normalize()
        // Refuses to run a symbolic link or a non-regular file.
        require(
            Files.isRegularFile(executable, LinkOption.NOFOLLOW_LINKS) &&
                !Files.isSymbolicLink(executable),
        ) { "Independent Hub Bootstrap executable is missing or unsafe: $executable" }
        // Output is merged and discarded and the process is not awaited, so launch returns once
        // the process starts. A start failure throws.
        ProcessBuilder(
            executable.toString(),
            "--apply",
            dataRoot.toAbsolutePath().normalize().toString(),
        )
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
    }
}
