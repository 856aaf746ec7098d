/*
 * Builds the self-update runtime for the running Hub: the install directory to replace, the
 * executable's path inside it, a bootstrap executable and the process ids to wait for. resolve
 * starts from the current executable and takes the target directory from an environment override
 * or from the OS-specific layout in defaultTarget. It then checks the directory, the relative
 * executable path and the file, rejecting symbolic links and any path outside the target. A failed
 * check throws IllegalArgumentException. Constructor defaults read the live environment, OS name,
 * current command and process list, and each can be passed in instead.
 */
package am.easysale.hub.service

import am.easysale.hub.core.resolveHubBootstrapExecutablePath
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

private const val SELF_UPDATE_TARGET_ENV = "EASYSALE_HUB_SELF_UPDATE_TARGET_DIR"
private const val SELF_UPDATE_EXECUTABLE_ENV = "EASYSALE_HUB_SELF_UPDATE_EXECUTABLE_RELATIVE"

class SystemHubSelfUpdateRuntimeResolver(
    private val environment: Map<String, String> = System.getenv(),
    private val osName: String = System.getProperty("os.name").orEmpty(),
    private val currentExecutable: String? = ProcessHandle.current().info().command().orElse(null),
    private val processSource: () -> List<ProcessHandle> = { ProcessHandle.allProcesses().toList() },
) : HubSelfUpdateRuntimeResolver {

    override fun resolve(): HubSelfUpdateRuntime {
        val executable = currentExecutable
            ?.let(Path::of)
            ?.toAbsolutePath()
            ?.normalize()
            ?: throw IllegalArgumentException("Current Hub executable path is unavailable")

        // A non-blank override wins; a blank or missing value falls back to the directory derived
        // from the executable.
        val target = environment[SELF_UPDATE_TARGET_ENV]
            ?.takeIf(String::isNotBlank)
            ?.let { Path.of(it).toAbsolutePath().normalize() }
            ?: defaultTarget(executable)

        require(
            Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS) &&
                !Files.isSymbolicLink(target)
        ) {
            "Installed Hub target directory is missing or unsafe: $target"
        }

        val explicitRelative = environment[SELF_UPDATE_EXECUTABLE_ENV]
            ?.takeIf(String::isNotBlank)
        // Without an override, a target of /opt/hub and an executable of /opt/hub/bin/hub give
        // bin/hub. Backslashes become slashes so that the prefix checks below also cover Windows
        // paths.
        val executableRelative = explicitRelative
            ?: target.relativize(executable).toString().replace('\\', '/')

        // An executable outside the target relativizes to a path that starts with ../ and is
        // rejected here.
        require(
            executableRelative.isNotBlank() &&
                !executableRelative.startsWith("../") &&
                !executableRelative.startsWith("/")
        ) {
            "Could not derive trusted Hub executable path inside the installed target"
        }

        // Normalizing before startsWith catches an override such as bin/../../x, which leaves the
        // target through inner segments.
        val resolvedExecutable = target.resolve(executableRelative).normalize()
        require(
            resolvedExecutable.startsWith(target)
                && Files.isRegularFile(resolvedExecutable, LinkOption.NOFOLLOW_LINKS)
                && !Files.isSymbolicLink(resolvedExecutable)
        ) {
            "Installed Hub executable is missing or unsafe"
        }

        val bootstrap = resolveBootstrapExecutable()
        val processIds = processSource()
            .mapNotNull { process ->
                val command = process.info().command().orElse(null) ?: return@mapNotNull null
                val commandPath = runCatching { Path.of(command).toAbsolutePath().normalize() }.getOrNull()
                    ?: return@mapNotNull null
                // Path.startsWith compares whole name elements, so /opt/hub2/hub does not match a
                // target of /opt/hub. Commands that cannot be parsed as paths are dropped.
                if (commandPath.startsWith(target)) process.pid() else null
            }
            .plus(ProcessHandle.current().pid())
            .distinct()
            .sorted()

        require(processIds.isNotEmpty()) { "No Hub process ids were resolved for self-update" }

        return HubSelfUpdateRuntime(
            targetDirectory = target,
            executableRelativePath = executableRelative,
            bootstrapExecutable = bootstrap,
            processIdsToWaitFor = processIds,
        )
    }

    private fun defaultTarget(executable: Path): Path {
        val normalized = executable.toString().replace('\\', '/')
        return when {
            // For example, /Apps/X.app/Contents/MacOS/hub is cut at the marker plus the length of
            // .app, giving the bundle directory /Apps/X.app.
            osName.contains("mac", ignoreCase = true) -> {
                val marker = ".app/Contents/MacOS/"
                val index = normalized.indexOf(marker)
                require(index >= 0) {
                    "Hub self-update requires the packaged macOS application"
                }
                Path.of(normalized.substring(0, index + ".app".length)).toAbsolutePath().normalize()
            }

            osName.contains("windows", ignoreCase = true) -> requireNotNull(executable.parent)
            else -> {
                val parent = requireNotNull(executable.parent)
                // On other systems /opt/hub/bin/hub maps to /opt/hub, while /opt/hub/hub maps to
                // its own parent.
                if (parent.fileName?.toString() == "bin") requireNotNull(parent.parent) else parent
            }
        }
    }

    private fun resolveBootstrapExecutable(): Path {
        return resolveHubBootstrapExecutablePath(environment, osName)
    }
}
