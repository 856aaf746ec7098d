package am.easysale.hub.service

import java.nio.file.Path

/**
 * Launches the bootstrap handoff for [runtime] using [dataRoot].
 */
fun interface HubBootstrapHandoffLauncher {
    fun launch(
        runtime: HubSelfUpdateRuntime,
        dataRoot: Path,
    )
}
