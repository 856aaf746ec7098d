package am.easysale.hub.service

import am.easysale.hub.core.HubOperationPhase
import am.easysale.hub.core.InstallationOrigin
import am.easysale.hub.core.InstalledProduct
import am.easysale.hub.core.ProductId
import java.nio.file.Files

class FilesystemProductTransaction(
    private val layout: ProductLayout,
    private val registry: InstallationRegistry,
    private val runtime: ProductRuntimeController,
    private val journalStore: ProductTransactionJournalStore? = null,
) {

    suspend fun uninstall(
        productId: ProductId,
        onProgress: (HubOperationPhase, Int) -> Unit = { _, _ -> }
    ) {
        // singleOrNull yields null for zero or several matching entries, so a duplicated registry
        // entry is also reported as not installed.
        val installed = registry.state().products.singleOrNull { existing ->
            existing.productId == productId
        } ?: error("$productId is not installed")
        require(installed.installationOrigin != InstallationOrigin.EXTERNAL) {
            "External products must use the external uninstall transaction"
        }

        val paths = layout.paths(productId)
        require(Files.isDirectory(paths.current)) {
            "Current product directory is missing"
        }
        // The registry's rollback version and the rollback directory must agree before anything
        // moves.
        if (installed.rollbackVersion == null) {
            require(!java.nio.file.Files.exists(paths.rollback)) {
                "Registry has no rollback version but rollback directory exists"
            }
        } else {
            require(java.nio.file.Files.isDirectory(paths.rollback)) {
                "Registry has a rollback version but rollback directory is missing"
            }
        }
        // These paths are the move targets below, so leftovers from an interrupted run must be
        // recovered first.
        require(!java.nio.file.Files.exists(paths.rollbackPrevious)) {
            "Interrupted transaction state must be recovered before uninstall"
        }
        require(!java.nio.file.Files.exists(paths.uninstallCurrent)) {
            "Interrupted uninstall current state must be recovered"
        }
        require(!java.nio.file.Files.exists(paths.uninstallRollback)) {
            "Interrupted uninstall rollback state must be recovered"
        }
        // These flags tell the restore step which moves actually happened, so it undoes only
        // those.
        var movedCurrent = false
        var movedRollback = false

        journalStore?.begin(
            ProductTransactionJournal(
                kind = ProductTransactionKind.MANAGED_UNINSTALL,
                productId = productId,
                previous = installed
            )
        )

        // Checked before stopping, so a failed uninstall restarts the product only if it had been
        // running.
        val wasRunning = runtime.isHealthy(productId, paths.current)
        try {
            onProgress(HubOperationPhase.STOPPING, 20)
            runtime.stop(productId)
            // Each phase is journaled before its step runs, so recovery knows which move may be
            // half done.
            journalStore?.setPhase(
                productId,
                ProductTransactionPhase.MANAGED_UNINSTALL_MOVE_CURRENT
            )

            onProgress(HubOperationPhase.REMOVING, 45)
            moveDirectory(paths.current, paths.uninstallCurrent)
            movedCurrent = true
            if (java.nio.file.Files.exists(paths.rollback)) {
                journalStore?.setPhase(
                    productId,
                    ProductTransactionPhase.MANAGED_UNINSTALL_MOVE_ROLLBACK
                )
                onProgress(HubOperationPhase.REMOVING, 70)
                moveDirectory(paths.rollback, paths.uninstallRollback)
                movedRollback = true
            }

            journalStore?.setPhase(
                productId,
                ProductTransactionPhase.MANAGED_UNINSTALL_REGISTRY
            )
            onProgress(HubOperationPhase.REMOVING, 90)
            registry.remove(productId)
            // A failed integration cleanup does not undo the uninstall.
            runCatching { runtime.removeIntegration(productId) }
            journalStore?.setPhase(productId, ProductTransactionPhase.COMMITTED)
            // Deletion runs only after COMMITTED is journaled.
            paths.uninstallCurrent.toFile().deleteRecursively()
            paths.uninstallRollback.toFile().deleteRecursively()
            paths.staging.toFile().deleteRecursively()
            journalStore?.complete(productId)
        } catch (throwable: Throwable) {
            restoreAfterUninstallFailure(
                productId = productId,
                paths = paths,
                installed = installed,
                movedCurrent = movedCurrent,
                movedRollback = movedRollback,
                wasRunning = wasRunning,
                throwable = throwable
            )
            // The journal is closed only when the restore left the files as the registry
            // describes; otherwise it stays open for recovery.
            if (filesystemMatchesInstalledState(paths, installed)) {
                journalStore?.complete(productId)
            }
            throw ProductActivationException(
                "Failed to uninstall $productId",
                throwable
            )
        }
    }

}
