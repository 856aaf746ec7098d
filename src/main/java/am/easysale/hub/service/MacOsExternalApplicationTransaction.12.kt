package am.easysale.hub.service

import am.easysale.hub.core.MacOsTrustedApplicationSpec
import java.nio.file.Files
import java.nio.file.Path

class MacOsExternalApplicationTransaction(
    private val fileOperations: MacOsBundleFileOperations,
    private val runtime: MacOsApplicationRuntime
) : ExternalProductTransaction, ExternalProductRollbackExecutor, ExternalProductRepairExecutor, ExternalProductUninstallExecutor {

    // Puts the previous application back after a failed rollback: stops the new application,
    // restores the rollback copy, removes leftovers, moves the old bundle back, starts the
    // application again and checks its health. Failures are recorded as suppressed on the
    // original failure.
    private suspend fun restoreAfterRollbackFailure(
        spec: MacOsTrustedApplicationSpec,
        applicationPath: Path,
        paths: ProductPaths,
        oldTemporary: Path,
        oldMovedAside: Boolean,
        newActivated: Boolean,
        rollbackReplaced: Boolean,
        originalFailure: Throwable
    ) {
        // Each step runs on its own, so one failure does not skip the later steps.
        if (newActivated) runCatching { runtime.stop(spec, applicationPath) }.onFailure(originalFailure::addSuppressed)
        if (rollbackReplaced) {
            runCatching {
                // The live bundle is copied into rollbackPrevious first, so rollback is deleted
                // only after that copy succeeds. rollbackPrevious then becomes the new rollback.
                val restoredRollback = paths.rollbackPrevious.resolve(applicationPath.fileName)
                fileOperations.copyBundle(applicationPath, restoredRollback)
                fileOperations.deleteBundle(paths.rollback)
                fileOperations.moveBundle(paths.rollbackPrevious, paths.rollback)
            }.onFailure(originalFailure::addSuppressed)
        }
        // The new bundle is removed first so the old bundle can be moved back onto the same path.
        if (newActivated && Files.exists(applicationPath)) {
            runCatching { fileOperations.deleteBundle(applicationPath) }.onFailure(originalFailure::addSuppressed)
        }
        if (oldMovedAside && Files.exists(oldTemporary)) {
            runCatching { fileOperations.moveBundle(oldTemporary, applicationPath) }.onFailure(originalFailure::addSuppressed)
        }
        // The application is started only if a bundle directory actually ended up at the path.
        if (oldMovedAside && Files.isDirectory(applicationPath)) {
            runCatching {
                runtime.start(spec, applicationPath)
                check(waitUntilHealthy(spec, applicationPath)) { "Restored application failed health check" }
            }.onFailure(originalFailure::addSuppressed)
        }
    }

}
