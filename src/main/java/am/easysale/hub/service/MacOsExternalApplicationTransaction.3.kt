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
    private val bundleLocator: MacOsStagedBundleLocator,
    private val fileOperations: MacOsBundleFileOperations,
    private val runtime: MacOsApplicationRuntime,
    private val bundleSpecResolver: (ProductId) -> MacOsTrustedApplicationSpec?,
    private val journalStore: ProductTransactionJournalStore? = null,
) : ExternalProductTransaction, ExternalProductRollbackExecutor, ExternalProductRepairExecutor, ExternalProductUninstallExecutor {

    override suspend fun activate(
        prepared: PreparedProductRelease,
        existing: ExternalInstallation,
        onProgress: (HubOperationPhase, Int) -> Unit,
    ): ProductTransactionResult {
        val release = prepared.release
        val spec = bundleSpecResolver(release.productId)
            ?: throw IllegalArgumentException("External macOS transaction is not configured for ${release.productId}")
        val target = existing.applicationPath.toAbsolutePath().normalize()
        require(target == spec.applicationPath.toAbsolutePath().normalize()) {
            "External installation path is not trusted: $target"
        }
        require(Files.isDirectory(target)) { "Existing application is missing: $target" }
        val paths = layout.paths(release.productId)
        require(prepared.stagingDirectory.toAbsolutePath().normalize() == paths.staging) {
            "Prepared release does not use the configured staging directory"
        }
        // A leftover rollbackPrevious means an earlier run stopped after setting the old rollback
        // aside. Proceeding would let the move below overwrite it, so activation refuses until
        // that state is recovered.
        require(!Files.exists(paths.rollbackPrevious)) { "Interrupted rollback state must be recovered before migration" }
        val previousVersion = existing.version
        // The check is strict, so reinstalling the same version is rejected.
        require(release.version > previousVersion) {
            "Published version ${release.version} is not newer than installed version $previousVersion"
        }
        val stagedBundle = bundleLocator.locate(prepared, spec)
        val rollback = paths.rollback.resolve(target.fileName)
        val suffix = UUID.randomUUID().toString()
        // Candidate and removed bundles are hidden siblings of the target and share one random
        // suffix, so this run's moves stay in the target's directory and never clash with another
        // run's files.
        val candidate = target.resolveSibling(".${target.fileName}.easysale-new-$suffix")
        val removedCurrent = target.resolveSibling(".${target.fileName}.easysale-old-$suffix")
        val existingProduct = registry.state().products.singleOrNull { it.productId == release.productId }
        // The journal is opened before any file changes and records every path this run may leave
        // behind, so an interrupted activation can be recovered.
        journalStore?.begin(
            ProductTransactionJournal(
                productId = release.productId,
                kind = ProductTransactionKind.EXTERNAL_ACTIVATE,
                expectedInstallation = existingProduct,
                targetVersion = release.version,
                primaryPath = target.toString(),
                temporaryPath = candidate.toString(),
                removedPath = removedCurrent.toString(),
            ),
        )
        // These flags record how far the swap got, so restoreAfterFailure undoes only the steps
        // that actually completed.
        var rollbackReady = false
        var currentMoved = false
        var candidateMoved = false
        try {
            onProgress(HubOperationPhase.INSTALLING, 65)
            journalStore?.setPhase(release.productId, ProductTransactionPhase.EXTERNAL_ACTIVATE_COPY_NEW)
            fileOperations.copyBundle(stagedBundle, candidate)
            journalStore?.setPhase(release.productId, ProductTransactionPhase.EXTERNAL_ACTIVATE_PREPARE_ROLLBACK)
            // The prior rollback is kept aside until commit and deleted only after the registry is
            // updated.
            if (Files.exists(paths.rollback)) fileOperations.moveBundle(paths.rollback, paths.rollbackPrevious)
            Files.createDirectories(paths.rollback)
            rollbackReady = true
            // The backup copy is made while the application is still running, so downtime covers
            // only the stop, the two moves and the start.
            fileOperations.copyBundle(target, rollback)
            onProgress(HubOperationPhase.STOPPING, 75)
            runtime.stop(spec, target)
            onProgress(HubOperationPhase.INSTALLING, 82)
            journalStore?.setPhase(release.productId, ProductTransactionPhase.EXTERNAL_ACTIVATE_MOVE_CURRENT)
            fileOperations.moveBundle(target, removedCurrent)
            currentMoved = true
            journalStore?.setPhase(release.productId, ProductTransactionPhase.EXTERNAL_ACTIVATE_MOVE_NEW)
            fileOperations.moveBundle(candidate, target)
            candidateMoved = true
            journalStore?.setPhase(release.productId, ProductTransactionPhase.EXTERNAL_ACTIVATE_START)
            onProgress(HubOperationPhase.STARTING, 90)
            runtime.start(spec, target)
            onProgress(HubOperationPhase.HEALTH_CHECK, 95)
            require(waitUntilHealthy(spec, target)) { "Updated ${release.productId} failed health check" }
            journalStore?.setPhase(release.productId, ProductTransactionPhase.EXTERNAL_ACTIVATE_REGISTRY)
            val installed = InstalledProduct(
                release.productId,
                release.version,
                previousVersion,
                InstallationOrigin.EXTERNAL,
                target.toString(),
                null,
            )
            registry.put(installed)
            // After COMMITTED the new version is registered, so the deletions below are cleanup
            // only.
            journalStore?.setPhase(release.productId, ProductTransactionPhase.COMMITTED)
            fileOperations.deleteBundle(removedCurrent)
            fileOperations.deleteBundle(paths.rollbackPrevious)
            fileOperations.deleteBundle(paths.staging)
            journalStore?.complete(release.productId)
            return ProductTransactionResult(
                release.productId,
                release.version,
                previousVersion,
                null,
            )
        } catch (failure: Throwable) {
            restoreAfterFailure(
                spec = spec,
                target = target,
                paths = paths,
                rollbackReady = rollbackReady,
                removedCurrent = removedCurrent,
                currentMoved = currentMoved,
                candidateMoved = candidateMoved,
                originalFailure = failure,
            )
            restoreExternalRegistry(release.productId, existingProduct, failure)
            // The journal is closed only when the original bundle is back in place and rollback
            // storage is consistent. Otherwise it stays open for recovery.
            if (
                Files.isDirectory(target) &&
                !Files.exists(removedCurrent) &&
                externalRollbackStorageMatches(existingProduct, paths, target)
            ) {
                journalStore?.complete(release.productId)
            }
            System.err.println("ScaleBridge migration failed: ${failure.diagnosticSummary()}")
            failure.printStackTrace(System.err)
            throw ProductActivationException(
                "Failed to migrate ${release.productId} $previousVersion -> ${release.version}: " +
                    failure.diagnosticSummary(),
                failure,
            )
        } finally {
            // This runs on success too. After a successful move the candidate path no longer
            // exists.
            if (Files.exists(candidate)) fileOperations.deleteBundle(candidate)
        }
    }

}
