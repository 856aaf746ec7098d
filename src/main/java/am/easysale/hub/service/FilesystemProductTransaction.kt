package am.easysale.hub.service

import am.easysale.hub.core.HubOperationPhase
import am.easysale.hub.core.InstalledProduct
import kotlin.io.path.exists
import kotlin.io.path.isDirectory

class FilesystemProductTransaction(
    private val layout: ProductLayout,
    private val registry: InstallationRegistry,
    private val runtime: ProductRuntimeController,
    private val journalStore: ProductTransactionJournalStore? = null,
) {
    suspend fun activate(
        prepared: PreparedProductRelease,
        onProgress: (HubOperationPhase, progress: Int) -> Unit,
    ): ProductTransactionResult {
        val release = prepared.release
        val paths = layout.paths(release.productId)
        // Later moves use paths.staging rather than the prepared directory, so both must name the
        // same normalized location.
        require(prepared.stagingDirectory.toAbsolutePath().normalize() == paths.staging) {
            "Prepared release does not use the configured product staging directory"
        }
        require(paths.staging.isDirectory()) { "Prepared staging directory is missing" }
        // A leftover rollbackPrevious means an earlier activation stopped mid-way. Continuing
        // would overwrite that older rollback copy.
        require(!paths.rollbackPrevious.exists()) {
            "Interrupted rollback state must be recovered before activation"
        }

        val before = registry.state()
        // singleOrNull gives null when no entry matches, or when more than one does. Either way
        // this is treated as having no prior install.
        val installedBefore = before.products.singleOrNull { it.productId == release.productId }
        validateFilesystemBeforeActivation(paths, installedBefore)
        journalStore?.begin(
            ProductTransactionJournal(
                productId = release.productId,
                kind = ProductTransactionKind.MANAGED_ACTIVATE,
                beforeInstalled = installedBefore,
                targetVersion = release.version,
            ),
        )

        // Set once any directory has been moved, so a failure needs a filesystem rollback.
        var currentMoved = false

        return runCatching {
            onProgress(HubOperationPhase.STOPPING, 65)
            runtime.stop(release.productId)

            onProgress(HubOperationPhase.INSTALLING, 75)
            if (paths.rollback.exists()) {
                journalStore?.setPhase(
                    release.productId,
                    ProductTransactionPhase.MANAGED_ACTIVATE_MOVE_OLD_ROLLBACK,
                )
                // The existing rollback is set aside first so the rollback slot is free for the
                // current version. It is deleted only after the commit.
                moveDirectory(paths.rollback, paths.rollbackPrevious)
                currentMoved = true
            }
            if (paths.current.exists()) {
                journalStore?.setPhase(
                    release.productId,
                    ProductTransactionPhase.MANAGED_ACTIVATE_MOVE_CURRENT,
                )
                moveDirectory(paths.current, paths.rollback)
                currentMoved = true
            }
            journalStore?.setPhase(
                release.productId,
                ProductTransactionPhase.MANAGED_ACTIVATE_MOVE_STAGING,
            )
            moveDirectory(paths.staging, paths.current)
            currentMoved = true

            journalStore?.setPhase(release.productId, ProductTransactionPhase.MANAGED_ACTIVATE_START)
            onProgress(HubOperationPhase.STARTING, 88)
            runtime.start(release.productId, paths.current)
            onProgress(HubOperationPhase.HEALTH_CHECK, 94)
            // A failed check throws inside runCatching, so a started but unhealthy version is
            // rolled back like any other failure.
            require(runtime.isHealthy(release.productId, paths.current)) {
                "New product version failed health check"
            }

            journalStore?.setPhase(
                release.productId,
                ProductTransactionPhase.MANAGED_ACTIVATE_REGISTRY,
            )
            registry.put(
                InstalledProduct(
                    productId = release.productId,
                    currentVersion = release.version,
                    previousVersion = installedBefore?.currentVersion,
                ),
            )
            journalStore?.setPhase(
                release.productId,
                ProductTransactionPhase.COMMITTED,
            )
            paths.rollbackPrevious.toFile().deleteRecursively()
            journalStore?.complete(release.productId)
        }.recoverCatching { failure ->
            if (currentMoved) {
                rollbackFailedActivation(release.productId, paths, installedBefore, failure)
            }
            restoreRegistryState(release.productId, installedBefore, failure)
            // The journal is closed only when the disk again matches the prior install. Otherwise
            // it stays open for recovery.
            if (filesystemMatchesInstalledState(paths, installedBefore)) {
                journalStore?.complete(release.productId)
            }
            throw ProductActivationException(
                "Failed to activate ${release.productId} ${release.version}",
                failure,
            )
        }.map {
            ProductTransactionResult(
                productId = release.productId,
                installedVersion = release.version,
                previousVersion = installedBefore?.currentVersion,
            )
        }.getOrThrow()
    }
}
