package am.easysale.hub.service

import am.easysale.hub.core.HubOperationPhase
import am.easysale.hub.core.InstallationOrigin
import am.easysale.hub.core.InstalledProduct
import am.easysale.hub.core.MacOsTrustedApplicationSpec
import am.easysale.hub.core.ProductId
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

class MacOsExternalApplicationTransaction(
    private val layout: ProductLayout,
    private val registry: InstallationRegistry,
    private val fileOperations: MacOsBundleFileOperations,
    private val runtime: MacOsApplicationRuntime,
    private val bundleSpecResolver: (ProductId) -> MacOsTrustedApplicationSpec?,
    private val journalStore: ProductTransactionJournalStore?,
) : ExternalProductTransaction,
    ExternalProductRollbackExecutor,
    ExternalProductRepairExecutor,
    ExternalProductUninstallExecutor {
    override suspend fun uninstall(
        installed: InstalledProduct,
        onProgress: (HubOperationPhase, Int) -> Unit,
    ) {
        val productId = installed.productId
        require(installed.installationOrigin == InstallationOrigin.EXTERNAL) {
            "External uninstall requires an external installation"
        }
        val spec =
            requireNotNull(bundleSpecResolver(productId)) {
                "External macOS uninstall is not configured for $productId"
            }
        val applicationPath =
            requireNotNull(installed.installationPath) {
                "External installation path is missing"
            }.let(Path::of).toAbsolutePath().normalize()
        // Only the bundle path configured for this product may be moved. Both sides are
        // normalized, so a stored path with "..", or a relative one, must still resolve to the
        // same location.
        require(applicationPath == spec.applicationPath.toAbsolutePath().normalize()) {
            "External installation path is not trusted: $applicationPath"
        }
        // A missing application bundle is allowed. Stopping it and moving it are then skipped.
        val existedBefore = Files.isDirectory(applicationPath)
        val paths = layout.paths(productId)
        // Registry and disk must agree: rollback storage exists exactly when a rollback version is
        // recorded.
        if (installed.rollbackVersion == null) {
            require(!Files.exists(paths.rollback)) {
                "Registry has no rollback version but rollback storage exists"
            }
        } else {
            require(Files.isDirectory(paths.rollback)) {
                "External rollback storage is missing"
            }
        }
        // Leftover transient directories mean an earlier transaction never finished. Uninstall
        // refuses to stack on top of that state.
        require(!Files.exists(paths.rollbackPrevious)) {
            "Interrupted transaction state must be recovered before uninstall"
        }
        require(!Files.exists(paths.uninstallRollback)) {
            "Interrupted uninstall rollback state must be recovered"
        }

        val nonce = UUID.randomUUID().toString()
        // The temporary name sits beside the application, is hidden, and is unique per attempt.
        // Retries therefore never collide with each other's leftovers.
        val oldTemporary =
            applicationPath.resolveSibling(".${applicationPath.fileName}.easysale-uninstall-old-$nonce")
        // The journal is written before anything moves, so recovery knows both the original and
        // the temporary path.
        journalStore?.begin(
            ProductTransactionJournal(
                productId = productId,
                kind = ProductTransactionKind.EXTERNAL_UNINSTALL,
                previousVersion = installed,
                externalApplicationPath = applicationPath.toString(),
                transientPath = oldTemporary.toString(),
                hadPreviousApplication = existedBefore,
            ),
        )
        // These flags tell the restore step which moves actually happened before the failure.
        var movedApplication = false
        var movedRollback = false
        try {
            if (existedBefore) {
                onProgress(HubOperationPhase.STOPPING, 20)
                runtime.stop(spec, applicationPath)
                journalStore?.setPhase(productId, ProductTransactionPhase.EXTERNAL_UNINSTALL_MOVE_CURRENT)
                onProgress(HubOperationPhase.REMOVING, 45)
                fileOperations.moveBundle(applicationPath, oldTemporary)
                movedApplication = true
            }
            if (Files.exists(paths.rollback)) {
                journalStore?.setPhase(productId, ProductTransactionPhase.EXTERNAL_UNINSTALL_MOVE_ROLLBACK)
                onProgress(HubOperationPhase.REMOVING, 70)
                fileOperations.moveBundle(paths.rollback, paths.uninstallRollback)
                movedRollback = true
            }
            journalStore?.setPhase(productId, ProductTransactionPhase.EXTERNAL_UNINSTALL_REGISTRY)
            onProgress(HubOperationPhase.REMOVING, 90)
            registry.remove(productId)
            journalStore?.setPhase(productId, ProductTransactionPhase.COMMITTED)
            fileOperations.deleteBundle(oldTemporary)
            fileOperations.deleteBundle(paths.uninstallRollback)
            fileOperations.deleteBundle(paths.staging)
            journalStore?.complete(productId)
        } catch (failure: Throwable) {
            // Put back whatever was moved before the failure.
            restoreAfterExternalUninstallFailure(
                spec = spec,
                applicationPath = applicationPath,
                existedBefore = existedBefore,
                oldTemporary = oldTemporary,
                movedApplication = movedApplication,
                paths = paths,
                movedRollback = movedRollback,
                installed = installed,
                failure = failure,
            )
            // The journal is closed only when the prior state is confirmed back in place.
            // Otherwise it stays open so the interrupted uninstall can be recovered later.
            if (externalUninstallStateRestored(installed, paths, applicationPath, existedBefore, oldTemporary)) {
                journalStore?.complete(productId)
            }
            throw ProductActivationException("Failed to uninstall $productId", failure)
        }
    }

    /**
     * Rolls back without reporting progress.
     */
    override suspend fun rollback(installed: InstalledProduct): ProductTransactionResult = rollback(installed) { _, _ -> }
}
