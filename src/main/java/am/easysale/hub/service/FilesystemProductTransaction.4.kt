package am.easysale.hub.service

import am.easysale.hub.core.HubOperationPhase
import am.easysale.hub.core.InstallationOrigin
import am.easysale.hub.core.ProductId
import java.nio.file.Files

class FilesystemProductTransaction(
    private val layout: ProductLayout,
    private val registry: InstallationRegistry,
    private val runtime: ProductRuntimeController,
    private val journalStore: ProductTransactionJournalStore? = null,
) {

    /**
     * Rolls back by swapping precisely two verified directories:
     * rollback -> current, and current -> rollback.
     */
    suspend fun rollback(
        productId: ProductId,
        onProgress: (HubOperationPhase, Int) -> Unit = { _, _ -> },
    ): ProductTransactionResult {
        // singleOrNull also yields null when the product appears more than once, so duplicates
        // fail here too.
        val installedBefore = registry.state().products.singleOrNull { it.productId == productId }
            ?: error("$productId is not installed")
        val rollbackVersion = installedBefore.rollbackVersion
            ?: throw IllegalArgumentException(
                "No rollback version is available for $productId",
            )
        require(installedBefore.installationOrigin != InstallationOrigin.EXTERNAL) {
            "External products must use the external rollback transaction"
        }
        val paths = layout.paths(productId)
        require(Files.isDirectory(paths.current)) { "Current product directory is missing" }
        require(Files.isDirectory(paths.rollback)) { "Rollback product directory is missing" }
        // The rollbackPrevious path is the swap's temporary slot, so anything already there is
        // left over from an interrupted rollback and would be overwritten by the first move.
        require(!Files.exists(paths.rollbackPrevious)) {
            "Interrupted rollback state must be recovered before rollback"
        }
        journalStore?.begin(
            ProductTransactionJournal(
                productId = productId,
                kind = ProductTransactionKind.MANAGED_ROLLBACK,
                installedBefore = installedBefore,
                targetVersion = rollbackVersion,
            ),
        )
        var movedCurrent = false
        var movedRollback = false
        var movedTemp = false
        try {
            onProgress(HubOperationPhase.STOPPING, 15)
            // The product is stopped before its running directory is moved.
            runtime.stop(productId)
            onProgress(HubOperationPhase.INSTALLING, 40)
            // Each phase is recorded before its move, so an interrupted run shows which move may
            // be incomplete.
            journalStore?.setPhase(productId, ProductTransactionPhase.MANAGED_ROLLBACK_MOVE_CURRENT)
            moveDirectory(paths.current, paths.rollbackPrevious)
            movedCurrent = true
            journalStore?.setPhase(productId, ProductTransactionPhase.MANAGED_ROLLBACK_MOVE_ROLLBACK)
            moveDirectory(paths.rollback, paths.current)
            movedRollback = true
            journalStore?.setPhase(productId, ProductTransactionPhase.MANAGED_ROLLBACK_MOVE_TEMP)
            moveDirectory(paths.rollbackPrevious, paths.rollback)
            // Once all three moves succeed the swap is complete, so only movedTemp stays set and
            // failure handling sees a fully swapped tree rather than a partial one.
            movedCurrent = false
            movedRollback = false
            movedTemp = true
            journalStore?.setPhase(productId, ProductTransactionPhase.MANAGED_ROLLBACK_START)
            onProgress(HubOperationPhase.STARTING, 75)
            runtime.start(productId, paths.current)
            onProgress(HubOperationPhase.HEALTH_CHECK, 90)
            require(runtime.isHealthy(productId, paths.current)) {
                "Rolled back product version failed health check"
            }
            journalStore?.setPhase(productId, ProductTransactionPhase.MANAGED_ROLLBACK_REGISTRY)
            // Versions swap; for example, current 2.0 with rollback 1.9 becomes current 1.9 with
            // rollback 2.0.
            val installedAfter = installedBefore.copy(
                currentVersion = rollbackVersion,
                rollbackVersion = installedBefore.currentVersion,
            )
            registry.put(installedAfter)
            journalStore?.setPhase(productId, ProductTransactionPhase.COMMITTED)
            journalStore?.complete(productId)
            return ProductTransactionResult(productId, rollbackVersion, installedBefore.currentVersion)
        } catch (error: Throwable) {
            restoreAfterRollbackFailure(
                productId = productId,
                paths = paths,
                installedBefore = installedBefore,
                movedCurrent = movedCurrent,
                movedRollback = movedRollback,
                movedTemp = movedTemp,
                failure = error,
            )
            restoreRegistryState(
                productId = productId,
                installedBefore = installedBefore,
                originalFailure = error,
            )
            // The journal is closed only when the directories are back in their pre-rollback
            // layout; otherwise it stays open so recovery can finish the job.
            if (filesystemMatchesInstalledState(paths, installedBefore)) {
                journalStore?.complete(productId)
            }
            throw ProductActivationException(
                "Failed to rollback $productId " +
                    "${installedBefore.currentVersion} -> $rollbackVersion",
                error,
            )
        }
    }

}
