package am.easysale.hub.service

import am.easysale.hub.core.InstalledProduct
import am.easysale.hub.core.MacOsTrustedApplicationSpec
import java.nio.file.Files
import java.nio.file.Path

class MacOsExternalApplicationTransaction(
    private val registry: InstallationRegistry,
    private val fileOperations: MacOsBundleFileOperations,
    private val runtime: MacOsApplicationRuntime
) : ExternalProductTransaction, ExternalProductRollbackExecutor, ExternalProductRepairExecutor,
    ExternalProductUninstallExecutor {
    // Restores the previous registry entry; a failure is rethrown unless it can be attached to originalFailure.
    private suspend fun restoreExternalRegistry(productId: String, installedBefore: InstalledProduct?, originalFailure: Throwable? = null) {
        // A null previous entry means the product was not registered, so it is removed.
        runCatching { if (installedBefore == null) registry.remove(productId) else registry.put(installedBefore) }.onFailure { failure ->
            if (originalFailure == null) throw failure
            originalFailure.addSuppressed(failure)
        }
    }

    // Moves the bundles back, restores the registry entry and restarts the application if needed;
    // every failure is attached to originalFailure.
    private suspend fun restoreAfterExternalUninstallFailure(
        spec: MacOsTrustedApplicationSpec,
        applicationPath: Path,
        existedBefore: Boolean,
        oldTemporary: Path,
        oldMovedAside: Boolean,
        paths: ProductPaths,
        rollbackMoved: Boolean,
        installedBefore: InstalledProduct,
        originalFailure: Throwable
    ) {
        runCatching {
            // Moves back only when nothing occupies the application path, so a bundle already
            // there is never overwritten.
            if (oldMovedAside && Files.exists(oldTemporary) && !Files.exists(applicationPath)) {
                fileOperations.moveBundle(oldTemporary, applicationPath)
            }
            if (rollbackMoved && Files.exists(paths.uninstallRollback) && !Files.exists(paths.rollback)) {
                fileOperations.moveBundle(paths.uninstallRollback, paths.rollback)
            }
            // Runs only when both moves above succeed, because a failed move ends this block
            // before the registry entry is restored.
            registry.put(installedBefore)
        }.onFailure(originalFailure::addSuppressed)
        // Restart only for an application that existed before and whose bundle directory is in
        // place.
        if (!existedBefore || !Files.isDirectory(applicationPath)) return
        // Kept separate so a restart is still tried after the file or registry restore failed.
        runCatching {
            if (!runtime.isHealthy(spec, applicationPath)) {
                runtime.start(spec, applicationPath)
                check(waitUntilHealthy(spec, applicationPath)) { "Restored application failed health check" }
            }
        }.onFailure(originalFailure::addSuppressed)
    }

}
