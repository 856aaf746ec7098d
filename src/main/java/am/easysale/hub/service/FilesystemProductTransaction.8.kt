package am.easysale.hub.service

import am.easysale.hub.core.InstalledProduct
import java.nio.file.Path

class FilesystemProductTransaction(
    private val registry: InstallationRegistry,
    private val runtime: ProductRuntimeController
) {
    /**
     * Puts the previously installed version back in place after a rollback failed part way.
     * Every failure along the way is attached to [originalFailure] as a suppressed exception.
     */
    private suspend fun restoreAfterRollbackFailure(
        productId: String,
        paths: ProductPaths,
        installedBefore: InstalledProduct,
        currentMoved: Boolean,
        rollbackMoved: Boolean,
        swapCompleted: Boolean,
        originalFailure: Throwable
    ) {
        // A failed stop is recorded, but the directories are still moved back.
        runCatching { runtime.stop(productId) }
            .onFailure { originalFailure.addSuppressed(it) }

        runCatching {
            // The latest step is tested first, and each branch undoes only the moves that step
            // implies. With no flag set, nothing is moved.
            if (swapCompleted) {
                // rollbackPrevious serves as the free slot for swapping current and rollback back.
                moveDirectory(paths.current, paths.rollbackPrevious)
                moveDirectory(paths.rollback, paths.current)
                moveDirectory(paths.rollbackPrevious, paths.rollback)
            } else if (rollbackMoved) {
                moveDirectory(paths.current, paths.rollback)
                moveDirectory(paths.rollbackPrevious, paths.current)
            } else if (currentMoved) {
                moveDirectory(paths.rollbackPrevious, paths.current)
            }

            runtime.start(productId, paths.current)
            check(runtime.isHealthy(productId, paths.current)) {
                "Restored product version failed health check"
            }
        }.onFailure {
            originalFailure.addSuppressed(it)
        }

        // This is a separate block, so the registry is reset even if the restore failed.
        runCatching {
            registry.put(installedBefore)
        }.onFailure {
            originalFailure.addSuppressed(it)
        }
    }
}
