package am.easysale.hub.service

import am.easysale.hub.core.InstalledProduct
import am.easysale.hub.core.ProductId
import java.nio.file.Files

class FilesystemProductTransaction(
    private val registry: InstallationRegistry,
    private val runtime: ProductRuntimeController,
) {

    private fun recoverManagedRollback(journal: ProductTransactionJournal, paths: ProductPaths) {
        val before = requireNotNull(journal.installedBefore)
        when (journal.phase) {
            ProductTransactionPhase.MANAGED_ROLLBACK_MOVE_CURRENT -> {
                // The move into rollback-previous may have finished before the crash, so the saved
                // current is moved back only when current is absent.
                if (!Files.exists(paths.current) && Files.exists(paths.rollbackPrevious)) {
                    moveDirectory(paths.rollbackPrevious, paths.current)
                }
            }

            ProductTransactionPhase.MANAGED_ROLLBACK_MOVE_ROLLBACK -> {
                restoreManagedRollbackPartialSwap(paths)
            }

            ProductTransactionPhase.MANAGED_ROLLBACK_MOVE_TEMP,
            ProductTransactionPhase.MANAGED_ROLLBACK_START,
            ProductTransactionPhase.MANAGED_ROLLBACK_REGISTRY -> {
                // A leftover rollback-previous means the swap stopped midway.
                if (Files.exists(paths.rollbackPrevious)) {
                    restoreManagedRollbackPartialSwap(paths)
                } else if (Files.exists(paths.current) && Files.exists(paths.rollback)) {
                    // Swap current and rollback back through the rollback-previous slot.
                    moveDirectory(paths.current, paths.rollbackPrevious)
                    moveDirectory(paths.rollback, paths.current)
                    moveDirectory(paths.rollbackPrevious, paths.rollback)
                }
            }

            else -> Unit
        }
        check(filesystemMatchesInstalledState(paths, before)) {
            "Could not restore managed rollback filesystem for ${journal.productId}"
        }
    }

    private fun recoverManagedRepair(journal: ProductTransactionJournal, paths: ProductPaths) {
        val before = requireNotNull(journal.installedBefore)
        when (journal.phase) {
            ProductTransactionPhase.MANAGED_REPAIR_MOVE_CURRENT -> {
                if (!Files.exists(paths.current) && Files.exists(paths.rollbackPrevious)) {
                    moveDirectory(paths.rollbackPrevious, paths.current)
                }
            }

            ProductTransactionPhase.MANAGED_REPAIR_MOVE_STAGING,
            ProductTransactionPhase.MANAGED_REPAIR_START -> {
                // Current may hold partly moved staging content here, so it is dropped before the
                // saved copy returns.
                paths.current.toFile().deleteRecursively()
                if (Files.exists(paths.rollbackPrevious)) {
                    moveDirectory(paths.rollbackPrevious, paths.current)
                }
            }

            else -> Unit
        }
        // Staging is discarded whatever the phase.
        paths.staging.toFile().deleteRecursively()
        check(filesystemMatchesInstalledState(paths, before)) {
            "Could not restore managed repair filesystem for ${journal.productId}"
        }
    }

    private fun recoverManagedUninstall(journal: ProductTransactionJournal, paths: ProductPaths) {
        val before = requireNotNull(journal.installedBefore)
        // A temporary directory is moved back only into an empty slot, so an existing directory is
        // never overwritten; any leftover then fails the next check.
        if (Files.exists(paths.uninstallCurrent) && !Files.exists(paths.current)) {
            moveDirectory(paths.uninstallCurrent, paths.current)
        }
        if (Files.exists(paths.uninstallRollback) && !Files.exists(paths.rollback)) {
            moveDirectory(paths.uninstallRollback, paths.rollback)
        }
        check(!Files.exists(paths.uninstallCurrent) &&
            !Files.exists(paths.uninstallRollback)) {
            "Could not restore managed uninstall temporary state for ${journal.productId}"
        }
        check(filesystemMatchesInstalledState(paths, before)) {
            "Could not restore managed uninstall filesystem for ${journal.productId}"
        }
    }

    /**
     * Rollback-previous holds the original current during the three-move swap. Missing current
     * means only the first move ran; missing rollback means the second ran too and is undone
     * first. Any other layout is left for the caller's check to reject.
     */
    private fun restoreManagedRollbackPartialSwap(paths: ProductPaths) {
        when {
            !Files.exists(paths.rollbackPrevious) -> Unit
            !Files.exists(paths.current) && Files.exists(paths.rollback) ->
                moveDirectory(paths.rollbackPrevious, paths.current)
            Files.exists(paths.current) && !Files.exists(paths.rollback) -> {
                moveDirectory(paths.current, paths.rollback)
                moveDirectory(paths.rollbackPrevious, paths.current)
            }
        }
    }

    private suspend fun restoreRuntimeAfterRecovery(
        productId: ProductId,
        paths: ProductPaths,
        installedBefore: InstalledProduct?,
    ) {
        // A product that was not installed before has nothing to restart.
        if (installedBefore == null) return
        if (runtime.isHealthy(productId, paths.current)) return
        runtime.start(productId, paths.current)
        check(runtime.isHealthy(productId, paths.current)) {
            "Restored product failed recovery health check"
        }
    }

    // Puts the registry entry back; a failure is attached to the original one when there is one.
    private suspend fun restoreRegistryState(
        productId: ProductId,
        installedBefore: InstalledProduct?,
        originalFailure: Throwable? = null,
    ) {
        // With an original failure, a registry error is suppressed onto it so the original still
        // surfaces.
        runCatching {
            if (installedBefore == null) {
                registry.remove(productId)
            } else {
                registry.put(installedBefore)
            }
        }.onFailure { failure ->
            if (originalFailure == null) throw failure
            originalFailure.addSuppressed(failure)
        }
    }

    private fun filesystemMatchesInstalledState(paths: ProductPaths, installed: InstalledProduct?): Boolean {
        // Any leftover temporary slot means recovery did not finish.
        if (Files.exists(paths.rollbackPrevious) ||
            Files.exists(paths.uninstallCurrent) ||
            Files.exists(paths.uninstallRollback)
        ) {
            return false
        }
        return if (installed == null) {
            !Files.exists(paths.current) && !Files.exists(paths.rollback)
        } else {
            // The rollback directory must exist exactly when a rollback version is recorded.
            Files.isDirectory(paths.current) &&
                if (installed.rollbackVersion == null) {
                    !Files.exists(paths.rollback)
                } else {
                    Files.isDirectory(paths.rollback)
                }
        }
    }

}
