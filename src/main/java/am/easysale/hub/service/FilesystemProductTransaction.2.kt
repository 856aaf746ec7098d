package am.easysale.hub.service

import am.easysale.hub.core.HubOperationPhase
import am.easysale.hub.core.InstallationOrigin
import java.nio.file.Files

// The repair transaction validates the installed product and the prepared release, moves the current
// install aside, activates the staged release, checks its health and commits, restoring the
// previous state on failure.
class FilesystemProductTransaction(
    private val layout: ProductLayout,
    private val registry: InstallationRegistry,
    private val runtime: ProductRuntimeController,
    private val journalStore: ProductTransactionJournalStore? = null,
) {
    suspend fun repair(
        prepared: PreparedProductRelease,
        onProgress: (phase: HubOperationPhase, percent: Int) -> Unit = { _, _ -> },
    ): ProductTransactionResult {
        val release = prepared.release
        val productId = release.productId
        // singleOrNull also fails when the registry holds two entries for this product, not only
        // when it holds none.
        val installedBefore = registry.state().products.singleOrNull { it.productId == productId }
            ?: throw IllegalStateException("$productId is not installed")

        require(installedBefore.installationOrigin != InstallationOrigin.EXTERNAL) {
            "External products must use the external repair transaction"
        }

        require(release.version == installedBefore.currentVersion) {
            "Repair release ${release.version} does not match installed version ${installedBefore.currentVersion}"
        }

        val paths = layout.paths(productId)
        // Both sides are compared after normalization, so a relative or dotted path to the
        // configured staging directory still passes.
        require(prepared.stagingDirectory.toAbsolutePath().normalize() == paths.staging) {
            "Prepared repair does not use the configured staging directory"
        }

        require(Files.isDirectory(paths.staging)) { "Prepared repair staging directory is missing" }

        require(Files.isDirectory(paths.current)) {
            "Managed repair requires the current product directory"
        }

        // rollbackPrevious is where the current install is moved aside. A leftover copy there
        // would be overwritten, losing the state an earlier run set aside.
        require(!Files.exists(paths.rollbackPrevious)) {
            "Interrupted transaction state must be recovered before repair"
        }

        // Repair returns the registry's rollback version unchanged, so the rollback directory must
        // agree with it before anything moves.
        if (installedBefore.rollbackVersion == null) {
            require(!Files.exists(paths.rollback)) {
                "Registry has no rollback version but rollback directory exists"
            }
        } else {
            require(Files.isDirectory(paths.rollback)) {
                "Registry has a rollback version but rollback directory is missing"
            }
        }

        journalStore?.begin(
            ProductTransactionJournal(
                productId = productId,
                operation = ProductTransactionKind.MANAGED_REPAIR,
                previousState = installedBefore,
                targetVersion = release.version,
                takeoverRequested = true,
            ),
        )

        // These flags record which moves finished, so the restore undoes only those steps.
        var oldMovedAside = false
        var repairedActivated = false

        try {
            onProgress(HubOperationPhase.STOPPING, 65)
            runtime.stop(productId)
            journalStore?.setPhase(productId, ProductTransactionPhase.MANAGED_REPAIR_MOVE_CURRENT)

            onProgress(HubOperationPhase.INSTALLING, 75)
            moveDirectory(paths.current, paths.rollbackPrevious)
            oldMovedAside = true
            journalStore?.setPhase(productId, ProductTransactionPhase.MANAGED_REPAIR_MOVE_STAGING)

            moveDirectory(paths.staging, paths.current)
            repairedActivated = true
            journalStore?.setPhase(productId, ProductTransactionPhase.MANAGED_REPAIR_START)

            onProgress(HubOperationPhase.STARTING, 88)
            runtime.start(productId, paths.current)

            onProgress(HubOperationPhase.HEALTH_CHECK, 94)
            require(runtime.isHealthy(productId, paths.current)) {
                "Repaired product failed health check"
            }

            // COMMITTED is written before the moved-aside copy is deleted, so no earlier phase
            // stays journaled once that copy is gone.
            journalStore?.setPhase(productId, ProductTransactionPhase.COMMITTED)
            // Repair keeps the existing rollback; only the moved-aside copy is removed.
            paths.rollbackPrevious.toFile().deleteRecursively()
            journalStore?.complete(productId)

            return ProductTransactionResult(
                productId,
                currentVersion = installedBefore.currentVersion,
                rollbackVersion = installedBefore.rollbackVersion,
            )
        } catch (failure: Throwable) {
            restoreAfterRepairFailure(productId, paths, oldMovedAside, repairedActivated, failure)
            restoreRegistryState(productId, installedBefore, failure)

            // If the restore could not rebuild the installed layout, the journal stays open.
            if (filesystemMatchesInstalledState(paths, installedBefore)) {
                journalStore?.complete(productId)
            }
            throw ProductActivationException(
                "Failed to repair $productId ${installedBefore.currentVersion}",
                failure,
            )
        }
    }

}
