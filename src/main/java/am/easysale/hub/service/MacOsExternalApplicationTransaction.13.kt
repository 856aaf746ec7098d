package am.easysale.hub.service

import am.easysale.hub.core.MacOsTrustedApplicationSpec
import kotlinx.coroutines.delay
import java.nio.file.Files
import java.nio.file.Path

/** Installs, rolls back, repairs and uninstalls external macOS application bundles. */
class MacOsExternalApplicationTransaction(
    private val fileOperations: MacOsBundleFileOperations,
    private val runtime: MacOsApplicationRuntime,
) : ExternalProductTransaction,
    ExternalProductRollbackExecutor,
    ExternalProductRepairExecutor,
    ExternalProductUninstallExecutor {

    /**
     * Each step runs in its own runCatching, so one failing step never skips the rest; each
     * failure is added as suppressed to originalFailure.
     */
    private suspend fun restoreAfterFailure(
        spec: MacOsTrustedApplicationSpec,
        applicationPath: Path,
        paths: ProductPaths,
        rollbackPrepared: Boolean,
        oldTemporary: Path,
        oldMovedAside: Boolean,
        newActivated: Boolean,
        originalFailure: Throwable,
    ) {
        // The new bundle is stopped and deleted first, clearing applicationPath before the old
        // bundle is moved back there.
        if (newActivated) {
            runCatching { runtime.stop(spec, applicationPath) }.onFailure(originalFailure::addSuppressed)
            runCatching { fileOperations.deleteBundle(applicationPath) }.onFailure(originalFailure::addSuppressed)
        }
        if (oldMovedAside && Files.exists(oldTemporary)) {
            runCatching {
                fileOperations.moveBundle(oldTemporary, applicationPath)
            }.onFailure(originalFailure::addSuppressed)
            runCatching { runtime.start(spec, applicationPath) }.onFailure(originalFailure::addSuppressed)
        }
        // The prepared rollback is deleted before rollbackPrevious is moved into its place.
        if (rollbackPrepared) runCatching { fileOperations.deleteBundle(paths.rollback) }
            .onFailure(originalFailure::addSuppressed)
        if (Files.exists(paths.rollbackPrevious)) {
            runCatching {
                fileOperations.moveBundle(paths.rollbackPrevious, paths.rollback)
            }.onFailure(originalFailure::addSuppressed)
        }
    }

    /** Polls the runtime up to 50 times, 100 ms apart, until it reports healthy. */
    private suspend fun waitUntilHealthy(
        spec: MacOsTrustedApplicationSpec,
        applicationPath: Path,
    ): Boolean {
        // Worst case is about 5 seconds of delay (50 × 100 ms) plus the time of the health checks.
        repeat(50) {
            if (runtime.isHealthy(spec, applicationPath)) return true
            delay(100L)
        }
        return false
    }
}
