/*
 * Declares the suspendable health check, start and stop that transactions use to control a trusted
 * macOS application at a given bundle path.
 */
package am.easysale.hub.service

import am.easysale.hub.core.MacOsTrustedApplicationSpec
import java.nio.file.Path

interface MacOsApplicationRuntime {
    suspend fun isHealthy(
        spec: MacOsTrustedApplicationSpec,
        applicationPath: Path,
    ): Boolean

    suspend fun start(
        spec: MacOsTrustedApplicationSpec,
        applicationPath: Path,
    )

    suspend fun stop(
        spec: MacOsTrustedApplicationSpec,
        applicationPath: Path,
    )
}
