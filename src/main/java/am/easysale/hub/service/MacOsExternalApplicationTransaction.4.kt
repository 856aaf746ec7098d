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
    private val bundleLocator: MacOsStagedBundleLocator,
    private val fileOperations: MacOsBundleFileOperations,
    private val runtime: MacOsApplicationRuntime,
    private val bundleSpecResolver: (ProductId) -> MacOsTrustedApplicationSpec?,
    private val journalStore: ProductTransactionJournalStore? = null,
) : ExternalProductTransaction, ExternalProductRollbackExecutor, ExternalProductRepairExecutor,
    ExternalProductUninstallExecutor {
    // Repairs an externally installed macOS application: validates the request,
    // stages and swaps the bundle, restarts it, checks its health, and rolls back
    // when a step fails.
    override suspend fun repair(
        prepared: PreparedProductRelease,
        installed: InstalledProduct,
        onProgress: (HubOperationPhase, Int) -> Unit,
    ): ProductTransactionResult {
        val release = prepared.release
        val productId = release.productId
        require(installed.productId == productId) {
            "Repair product does not match installed state"
        }
        require(installed.installationOrigin == InstallationOrigin.EXTERNAL) {
            "External repair requires an external installation"
        }
        // Repair reinstalls the registered version; changing versions is not allowed here.
        require(release.version == installed.currentVersion) {
            "Repair release ${release.version} does not match registered version ${installed.currentVersion}"
        }

        val spec = requireNotNull(bundleSpecResolver(productId)) {
            "External macOS repair is not configured for $productId"
        }
        val installationPath = requireNotNull(installed.installationPath) {
            "External installation path is missing"
        }
        val applicationPath = Path.of(installationPath).toAbsolutePath().normalize()
        // Both sides are normalized so only the exact configured bundle location is replaced, not
        // whatever path the registry holds.
        require(applicationPath == spec.applicationPath.toAbsolutePath().normalize()) {
            "External installation path is not trusted: $applicationPath"
        }
        val paths = layout.paths(productId)
        require(
            prepared.stagingDirectory.toAbsolutePath().normalize() == paths.staging,
        ) {
            "Prepared repair does not use the configured staging directory"
        }
        // A leftover rollback directory means an earlier transaction was interrupted, and
        // repairing now could overwrite the state recovery needs.
        require(!Files.exists(paths.rollbackPrevious)) {
            "Interrupted transaction state must be recovered before repair"
        }
        val stagedApplication = bundleLocator.locate(prepared, spec)
        // Captured before any change; it decides whether the app is stopped and moved aside, and
        // how failure is judged restored.
        val existedBefore = Files.isDirectory(applicationPath)
        // A fresh nonce per attempt keeps the hidden sibling names from colliding with leftovers
        // of earlier attempts.
        val nonce = UUID.randomUUID().toString()
        val newTemporary = applicationPath.resolveSibling(
            ".${applicationPath.fileName}.easysale-repair-new-$nonce",
        )
        val oldTemporary = applicationPath.resolveSibling(
            ".${applicationPath.fileName}.easysale-repair-old-$nonce",
        )
        // The journal is opened before any file is touched, and each phase is recorded before its
        // step, so an interruption leaves enough to undo.
        journalStore?.begin(
            ProductTransactionJournal(
                productId = productId,
                kind = ProductTransactionKind.EXTERNAL_REPAIR,
                previousState = installed,
                targetVersion = release.version,
                externalApplicationPath = applicationPath.toString(),
                temporaryNewApplicationPath = newTemporary.toString(),
                temporaryOldApplicationPath = oldTemporary.toString(),
                applicationExistedBeforeTransaction = existedBefore,
            ),
        )

        // These flags tell the restore step which moves actually happened, so it only reverses
        // completed steps.
        var movedCurrent = false
        var movedNew = false
        try {
            try {
                onProgress(HubOperationPhase.INSTALLING, 65)
                journalStore?.setPhase(productId, ProductTransactionPhase.EXTERNAL_REPAIR_COPY_NEW)
                fileOperations.copyBundle(stagedApplication, newTemporary)
                if (existedBefore) {
                    onProgress(HubOperationPhase.STOPPING, 75)
                    runtime.stop(spec, applicationPath)
                    journalStore?.setPhase(
                        productId,
                        ProductTransactionPhase.EXTERNAL_REPAIR_MOVE_CURRENT,
                    )
                    fileOperations.moveBundle(applicationPath, oldTemporary)
                    movedCurrent = true
                }
                onProgress(HubOperationPhase.INSTALLING, 82)
                journalStore?.setPhase(productId, ProductTransactionPhase.EXTERNAL_REPAIR_MOVE_NEW)
                fileOperations.moveBundle(newTemporary, applicationPath)
                movedNew = true
                journalStore?.setPhase(productId, ProductTransactionPhase.EXTERNAL_REPAIR_START)
                onProgress(HubOperationPhase.STARTING, 90)
                runtime.start(spec, applicationPath)
                onProgress(HubOperationPhase.HEALTH_CHECK, 95)
                require(waitUntilHealthy(spec, applicationPath)) {
                    "Repaired $productId failed health check"
                }
                registry.put(
                    installed.copy(
                        currentVersion = release.version,
                    ),
                )
                // Committed before cleanup, so leftover old or staged bundles no longer imply a
                // rollback.
                journalStore?.setPhase(productId, ProductTransactionPhase.COMMITTED)
                fileOperations.deleteBundle(oldTemporary)
                fileOperations.deleteBundle(paths.staging)
                journalStore?.complete(productId)
                return ProductTransactionResult(
                    productId = productId,
                    installedVersion = release.version,
                    retainedRollbackVersion = installed.rollbackVersion,
                )
            } catch (failure: Throwable) {
                restoreAfterExternalRepairFailure(
                    spec = spec,
                    applicationPath = applicationPath,
                    existedBefore = existedBefore,
                    oldTemporary = oldTemporary,
                    movedCurrent = movedCurrent,
                    movedNew = movedNew,
                    originalFailure = failure,
                )
                restoreExternalRegistry(productId, installed, failure)
                // The journal is closed only when disk matches the pre-repair state: no bundle if
                // none existed, or the original directory back with no old copy left aside.
                // Otherwise it stays open so recovery can finish the job.
                if (!existedBefore && !Files.exists(applicationPath) ||
                    existedBefore && Files.isDirectory(applicationPath) && !Files.exists(oldTemporary)
                ) {
                    journalStore?.complete(productId)
                }
                throw ProductActivationException(
                    "Failed to repair $productId ${installed.currentVersion}",
                    failure,
                )
            }
        } finally {
            // Runs on every exit: after a successful move the new copy no longer exists here, so
            // this only clears a copy left behind by a failure before or during the swap.
            newTemporary.takeIf(Files::exists)?.let(fileOperations::deleteBundle)
        }
    }

}
