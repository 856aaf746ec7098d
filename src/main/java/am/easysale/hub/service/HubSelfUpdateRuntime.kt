package am.easysale.hub.service

import java.nio.file.Path

/**
 * Where the running Hub is installed, how the Bootstrap is started, and which Hub processes it
 * waits for before replacing the installation.
 */
data class HubSelfUpdateRuntime(
    val targetDirectory: Path,
    val executableRelativePath: String,
    val bootstrapExecutable: Path,
    val processIdsToWaitFor: List<Long>,
)
