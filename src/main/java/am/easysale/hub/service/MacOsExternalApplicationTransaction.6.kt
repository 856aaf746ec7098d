package am.easysale.hub.service

import am.easysale.hub.core.HubOperationPhase
import am.easysale.hub.core.InstallationOrigin
import am.easysale.hub.core.InstalledProduct
import am.easysale.hub.core.MacOsTrustedApplicationSpec
import am.easysale.hub.core.ProductId
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

public class MacOsExternalApplicationTransaction(
    private val layout: ProductLayout,
    private val registry: InstallationRegistry,
    private val fileOperations: MacOsBundleFileOperations,
    private val runtime: MacOsApplicationRuntime,
    private val bundleSpecResolver: (ProductId) -> MacOsTrustedApplicationSpec?,
    private val journalStore: ProductTransactionJournalStore? = null,
) : ExternalProductTransaction,
    ExternalProductRollbackExecutor,
    ExternalProductRepairExecutor,
    ExternalProductUninstallExecutor {
    override suspend fun rollback(
        installed: InstalledProduct,
        onProgress: (HubOperationPhase, Int) -> Unit,
    ): ProductTransactionResult {
        val productId = installed.productId
        val targetVersion = requireNotNull(installed.rollbackVersion) {
            "No rollback version is available for $productId"
        }
        require(installed.installationOrigin == InstallationOrigin.EXTERNAL) {
            "External rollback requires an external installation"
        }
        val spec = requireNotNull(bundleSpecResolver(productId)) {
            "External macOS rollback is not configured for $productId"
        }
        val installedApplicationPath = requireNotNull(installed.installationPath) {
            "External installation path is missing"
        }
        val applicationPath = Path.of(installedApplicationPath).toAbsolutePath().normalize()
        require(applicationPath == spec.applicationPath.toAbsolutePath().normalize()) {
            "External installation path is not trusted: $applicationPath"
        }
        require(Files.isDirectory(applicationPath)) { "Existing application is missing: $applicationPath" }
        val paths = layout.paths(productId)
        val rollbackApplicationPath = paths.rollback.resolve(applicationPath.fileName)
        require(Files.isDirectory(rollbackApplicationPath)) {
            "Rollback application bundle is missing: $rollbackApplicationPath"
        }
        // A leftover rollbackPrevious means an earlier rollback stopped partway, and this run
        // would overwrite the copy that recovery still needs.
        require(!Files.exists(paths.rollbackPrevious)) {
            "Interrupted rollback state must be recovered before rollback"
        }
        // The random nonce gives each run its own staging names, so a leftover staging bundle from
        // an earlier run never collides with this one.
        val operationNonce = UUID.randomUUID().toString()
        // Staging bundles sit beside the application in the same parent directory, and the leading
        // dot gives them hidden Unix names.
        val newApplicationPath = applicationPath.resolveSibling(
            ".${applicationPath.fileName}.easysale-rollback-new-$operationNonce",
        )
        val oldApplicationPath = applicationPath.resolveSibling(
            ".${applicationPath.fileName}.easysale-rollback-old-$operationNonce",
        )
        val nextRollbackApplicationPath = paths.rollbackPrevious.resolve(applicationPath.fileName)
        // The journal is begun before any file changes, so recovery can find the staging paths if
        // the process dies partway.
        journalStore?.begin(
            ProductTransactionJournal(
                productId = productId,
                kind = ProductTransactionKind.EXTERNAL_ROLLBACK,
                installedBefore = installed,
                targetVersion = targetVersion,
                applicationPath = applicationPath.toString(),
                newApplicationPath = newApplicationPath.toString(),
                oldApplicationPath = oldApplicationPath.toString(),
            ),
        )

        var stashedCurrent = false
        var promotedRollback = false
        var promotedNew = false
        return try {
            try {
                onProgress(HubOperationPhase.INSTALLING, 20)
                journalStore?.setPhase(
                    productId,
                    ProductTransactionPhase.EXTERNAL_ROLLBACK_COPY_BACKUPS,
                )
                // Both copies are made before the app is stopped, so a copy failure leaves the
                // running app untouched. The current bundle becomes the next rollback copy.
                fileOperations.copyBundle(applicationPath, nextRollbackApplicationPath)
                fileOperations.copyBundle(rollbackApplicationPath, newApplicationPath)

                onProgress(HubOperationPhase.STOPPING, 40)
                runtime.stop(spec, applicationPath)
                onProgress(HubOperationPhase.INSTALLING, 60)
                journalStore?.setPhase(
                    productId,
                    ProductTransactionPhase.EXTERNAL_ROLLBACK_MOVE_CURRENT,
                )
                fileOperations.moveBundle(applicationPath, oldApplicationPath)
                // Each flag is set only after its move succeeds, so restoreAfterRollbackFailure
                // undoes exactly the steps that finished.
                stashedCurrent = true
                journalStore?.setPhase(productId, ProductTransactionPhase.EXTERNAL_ROLLBACK_MOVE_NEW)
                fileOperations.moveBundle(newApplicationPath, applicationPath)
                promotedNew = true
                journalStore?.setPhase(productId, ProductTransactionPhase.EXTERNAL_ROLLBACK_START)
                onProgress(HubOperationPhase.STARTING, 80)
                runtime.start(spec, applicationPath)
                onProgress(HubOperationPhase.HEALTH_CHECK, 90)
                if (!waitUntilHealthy(spec, applicationPath)) {
                    // A failed health check is thrown so the catch block restores the previous
                    // bundle and registry.
                    throw IllegalArgumentException("Rolled back $productId failed health check")
                }

                journalStore?.setPhase(
                    productId,
                    ProductTransactionPhase.EXTERNAL_ROLLBACK_REPLACE_ROLLBACK,
                )
                // The rollback slot is replaced only after the health check passes. Until then the
                // old rollback copy stays available.
                fileOperations.deleteBundle(paths.rollback)
                fileOperations.moveBundle(paths.rollbackPrevious, paths.rollback)
                promotedRollback = true
                journalStore?.setPhase(productId, ProductTransactionPhase.EXTERNAL_ROLLBACK_REGISTRY)
                // The two versions swap places. If current is 2.0 and rollback is 1.0, the result
                // is current 1.0 and rollback 2.0.
                val updated = installed.copy(
                    currentVersion = targetVersion,
                    rollbackVersion = installed.currentVersion,
                )
                registry.put(updated)
                journalStore?.setPhase(productId, ProductTransactionPhase.COMMITTED)
                fileOperations.deleteBundle(oldApplicationPath)
                journalStore?.complete(productId)
                ProductTransactionResult(productId, targetVersion, installed.currentVersion, null)
            } catch (error: Throwable) {
                restoreAfterRollbackFailure(
                    spec,
                    applicationPath,
                    paths,
                    oldApplicationPath,
                    stashedCurrent,
                    promotedNew,
                    promotedRollback,
                    error,
                )
                restoreExternalRegistry(productId, installed, error)
                // The journal is cleared only when the app is back in place, no stashed bundle is
                // left, and rollback storage matches. Otherwise it stays for recovery.
                if (
                    Files.isDirectory(applicationPath) &&
                    !Files.exists(oldApplicationPath) &&
                    externalRollbackStorageMatches(installed, paths, applicationPath)
                ) {
                    journalStore?.complete(productId)
                }
                throw ProductActivationException(
                    "Failed to rollback $productId ${installed.currentVersion} -> $targetVersion",
                    error,
                )
            }
        } finally {
            // The staged new bundle is removed on success and on failure.
            if (Files.exists(newApplicationPath)) fileOperations.deleteBundle(newApplicationPath)
            // The previous rollback copy is kept while a journal entry still needs recovery.
            val journalEntry = journalStore?.read(productId)
            if (journalEntry == null && Files.exists(paths.rollbackPrevious)) {
                fileOperations.deleteBundle(paths.rollbackPrevious)
            }
        }
    }
}
