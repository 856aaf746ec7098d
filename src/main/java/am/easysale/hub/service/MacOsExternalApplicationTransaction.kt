/*
 * Swaps a trusted external macOS application bundle in place for upgrade, repair, rollback and
 * uninstall, and recovers interrupted runs from a journal. Each operation checks the request
 * against the product's trusted spec and layout paths, then works through hidden sibling
 * temporaries named .<app>.easysale-<op>-<new|old>-<uuid>. Before each risky step it advances the
 * optional journal store's phase, so recover can tell how far a run got. On failure a best-effort
 * restore runs and its own errors are attached as suppressed, the registry entry is reset, and the
 * journal is completed only if the disk matches the state before the run.
 */
package am.easysale.hub.service

import am.easysale.hub.core.HubOperationPhase
import am.easysale.hub.core.InstallationOrigin
import am.easysale.hub.core.InstalledProduct
import am.easysale.hub.core.MacOsTrustedApplicationSpec
import am.easysale.hub.core.ProductId
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.delay

/**
 * Runs the command with stderr merged into stdout and returns its exit code with the trimmed output.
 */
internal fun runTrustedCommand(command: List<String>): TrustedCommandResult {
    val process = ProcessBuilder(command).redirectErrorStream(true).start()
    // All output is read before waitFor so the process cannot block on a full pipe; the read ends
    // only when the process closes its output.
    val output = process.inputStream.bufferedReader().use { reader -> reader.readText() }.trim()
    return TrustedCommandResult(process.waitFor(), output)
}

/**
 * Joins the distinct non-blank messages of this failure, its causes and its suppressed failures.
 */
private fun Throwable.diagnosticSummary(): String =
    buildList {
        // Walks the cause chain from this throwable and keeps each trimmed message once; e.g. a
        // wrapper "copy failed" with cause "disk full" gives "copy failed | disk full". If no
        // message is found, the class's simple name is used, and the fixed fallback text only when
        // that name is blank.
        var current: Throwable? = this@diagnosticSummary
        while (current != null) {
            current.message?.trim()?.takeIf(String::isNotBlank)?.let { message ->
                if (message !in this) {
                    add(message)
                }
            }
            current = current.cause
        }
        // Only this throwable's own suppressed failures are read, not those of its causes, and
        // their messages already collected from the chain are skipped.
        suppressed.mapNotNull { failure -> failure.message?.trim()?.takeIf(String::isNotBlank) }
            .filterNot(::contains)
            .forEach(::add)
    }.ifEmpty { listOf(javaClass.simpleName.ifBlank { "Unknown migration failure" }) }.joinToString(" | ")

/**
 * Installs, rolls back, repairs and uninstalls external macOS application bundles.
 *
 * One object serves activation, rollback, repair and uninstall; only layout and registry must be
 * given, the other collaborators have defaults and journalStore defaults to null.
 */
class MacOsExternalApplicationTransaction(
    private val layout: ProductLayout,
    private val registry: InstallationRegistry,
    private val bundleLocator: MacOsStagedBundleLocator = MacOsStagedBundleLocator(),
    private val fileOperations: MacOsBundleFileOperations = PrivilegeAwareMacOsBundleFileOperations(),
    private val runtime: MacOsApplicationRuntime = SystemMacOsApplicationRuntime(),
    private val bundleSpecResolver: (ProductId) -> MacOsTrustedApplicationSpec? =
        MacOsProductBundles::forProduct,
    private val journalStore: ProductTransactionJournalStore? = null,
) : ExternalProductTransaction, ExternalProductRollbackExecutor, ExternalProductRepairExecutor,
    ExternalProductUninstallExecutor {
    /**
     * Interface entry point; forwards to the overload and passes a callback that discards every
     * progress update.
     */
    override suspend fun activate(
        prepared: PreparedProductRelease,
        existing: ExternalInstallation,
    ): ProductTransactionResult =
        activate(
            prepared = prepared,
            existing = existing,
            onProgress = { _, _ -> },
        )

    // Upgrades the existing bundle to the prepared release. It copies the staged bundle beside the
    // target, keeps a copy of the current bundle in rollback storage (parking any older rollback
    // in rollbackPrevious), stops the app, swaps old out and candidate in by renames, starts and
    // health-checks it, and then writes the registry. The three flags record how far the swap got,
    // so restoreAfterFailure undoes only what happened; e.g. a failed health check has all three
    // true, so the candidate is stopped and deleted, the old bundle is moved back and started, and
    // the rollback storage is reset.
    override suspend fun activate(
        prepared: PreparedProductRelease,
        existing: ExternalInstallation,
        onProgress: (HubOperationPhase, Int) -> Unit,
    ): ProductTransactionResult {
        val release = prepared.release
        // A product without a trusted spec fails here, before any journal entry is written.
        val spec = bundleSpecResolver(release.productId)
            ?: throw IllegalArgumentException("External macOS transaction is not configured for ${release.productId}")
        // Both sides are normalized absolute paths, so an equivalent spelling such as one with
        // "/./" still matches, but any other location is refused.
        val target = existing.applicationPath.toAbsolutePath().normalize()
        require(target == spec.applicationPath.toAbsolutePath().normalize()) {
            "External installation path is not trusted: $target"
        }
        require(Files.isDirectory(target)) { "Existing application is missing: $target" }
        val paths = layout.paths(release.productId)
        require(prepared.stagingDirectory.toAbsolutePath().normalize() == paths.staging) {
            "Prepared release does not use the configured staging directory"
        }
        // A leftover rollbackPrevious belongs to an interrupted transaction that recover must
        // finish first; parking the rollback storage below would also fail, because moveBundle
        // refuses an existing target.
        require(!Files.exists(paths.rollbackPrevious)) { "Interrupted rollback state must be recovered before migration" }
        val previousVersion = existing.version
        // Equal versions are rejected as well; repair is the path that reinstalls the registered
        // version.
        require(release.version > previousVersion) {
            "Published version ${release.version} is not newer than installed version $previousVersion"
        }
        val stagedBundle = bundleLocator.locate(prepared, spec)
        // The current bundle is backed up under its own file name, e.g. <rollback>/X.app for a
        // target ending in X.app.
        val rollback = paths.rollback.resolve(target.fileName)
        // One random suffix ties the candidate and parked-old names together, e.g.
        // .X.app.easysale-new-<uuid>. They sit in the target's own directory, so the later renames
        // stay on one file system.
        val suffix = UUID.randomUUID().toString()
        val candidate = target.resolveSibling(".${target.fileName}.easysale-new-$suffix")
        val removedCurrent = target.resolveSibling(".${target.fileName}.easysale-old-$suffix")
        // singleOrNull gives null when the registry has no entry and also when it has several;
        // that value is what a failure later restores.
        val existingProduct = registry.state().products.singleOrNull { it.productId == release.productId }
        // Every path is journaled before any file is touched, so recover can find the leftovers
        // after a crash.
        journalStore?.begin(
            ProductTransactionJournal(
                productId = release.productId,
                kind = ProductTransactionKind.EXTERNAL_ACTIVATE,
                installedBefore = existingProduct,
                targetVersion = release.version,
                applicationPath = target.toString(),
                newTemporaryPath = candidate.toString(),
                oldTemporaryPath = removedCurrent.toString(),
            ),
        )
        var rollbackReady = false
        var currentMoved = false
        var candidateMoved = false
        try {
            // The percentages only move forward through the steps: 65, 75, 82, 90 and then 95.
            onProgress(HubOperationPhase.INSTALLING, 65)
            journalStore?.setPhase(release.productId, ProductTransactionPhase.EXTERNAL_ACTIVATE_COPY_NEW)
            fileOperations.copyBundle(stagedBundle, candidate)
            journalStore?.setPhase(release.productId, ProductTransactionPhase.EXTERNAL_ACTIVATE_PREPARE_ROLLBACK)
            // An older rollback is parked rather than deleted, so it can be put back if this
            // activation fails; it is deleted only after commit.
            if (Files.exists(paths.rollback)) fileOperations.moveBundle(paths.rollback, paths.rollbackPrevious)
            Files.createDirectories(paths.rollback)
            // Set once the new rollback directory exists; from here a failure makes
            // restoreAfterFailure delete it and return the parked one.
            rollbackReady = true
            // The backup is made before the stop, so the app keeps running while it is copied.
            fileOperations.copyBundle(target, rollback)
            onProgress(HubOperationPhase.STOPPING, 75)
            runtime.stop(spec, target)
            onProgress(HubOperationPhase.INSTALLING, 82)
            journalStore?.setPhase(release.productId, ProductTransactionPhase.EXTERNAL_ACTIVATE_MOVE_CURRENT)
            // Renaming the live bundle aside, instead of deleting it, keeps it recoverable;
            // currentMoved turns true only after the rename returns.
            fileOperations.moveBundle(target, removedCurrent)
            currentMoved = true
            journalStore?.setPhase(release.productId, ProductTransactionPhase.EXTERNAL_ACTIVATE_MOVE_NEW)
            // The candidate was copied beside the target, so this rename replaces the app within
            // one directory.
            fileOperations.moveBundle(candidate, target)
            candidateMoved = true
            journalStore?.setPhase(release.productId, ProductTransactionPhase.EXTERNAL_ACTIVATE_START)
            onProgress(HubOperationPhase.STARTING, 90)
            runtime.start(spec, target)
            onProgress(HubOperationPhase.HEALTH_CHECK, 95)
            // A failed check throws IllegalArgumentException inside the try, so it goes through
            // the same restore as any other failure.
            require(waitUntilHealthy(spec, target)) { "Updated ${release.productId} failed health check" }
            journalStore?.setPhase(release.productId, ProductTransactionPhase.EXTERNAL_ACTIVATE_REGISTRY)
            // The replaced version becomes the rollback version, and the installation stays marked
            // external at the target path.
            val installed = InstalledProduct(
                release.productId,
                release.version,
                previousVersion,
                InstallationOrigin.EXTERNAL,
                target.toString(),
                null,
            )
            // The registry is written before COMMITTED is recorded; a crash between the two still
            // counts as committed, because isExternalCommitted compares the registry's current
            // version with the target.
            registry.put(installed)
            journalStore?.setPhase(release.productId, ProductTransactionPhase.COMMITTED)
            // Leftovers are removed only after COMMITTED is recorded, so recovering a crash here
            // means only deleting them.
            fileOperations.deleteBundle(removedCurrent)
            fileOperations.deleteBundle(paths.rollbackPrevious)
            fileOperations.deleteBundle(paths.staging)
            journalStore?.complete(release.productId)
            return ProductTransactionResult(
                release.productId,
                release.version,
                previousVersion,
            )
        } catch (failure: Throwable) {
            restoreAfterFailure(
                spec = spec,
                applicationPath = target,
                paths = paths,
                rollbackPrepared = rollbackReady,
                oldTemporary = removedCurrent,
                oldMovedAside = currentMoved,
                newActivated = candidateMoved,
                originalFailure = failure,
            )
            // The entry from before the migration is put back, or removed if there was none,
            // whether or not this run reached its own registry write.
            restoreExternalRegistry(release.productId, existingProduct, failure)
            // The journal is closed only when the disk looks as it did before: the app directory
            // exists, nothing is parked aside, and rollback storage agrees with the old entry.
            // Otherwise it stays open for recover.
            if (
                Files.isDirectory(target) &&
                !Files.exists(removedCurrent) &&
                externalRollbackStorageMatches(existingProduct, paths, target)
            ) {
                journalStore?.complete(release.productId)
            }
            System.err.println("${release.productId} migration failed: ${failure.diagnosticSummary()}")
            failure.printStackTrace(System.err)
            // The summary puts suppressed restore errors into the message next to the cause.
            throw ProductActivationException(
                "Failed to migrate ${release.productId} $previousVersion -> ${release.version}: " +
                    failure.diagnosticSummary(),
                failure,
            )
        } finally {
            // Runs on every exit; after a successful swap the candidate no longer exists, so this
            // only clears copies left by failures before the rename.
            if (Files.exists(candidate)) fileOperations.deleteBundle(candidate)
        }
    }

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
        // Repair reinstalls the registered version only; e.g. registered 2.1.0 with release 2.2.0
        // is rejected.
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
        require(applicationPath == spec.applicationPath.toAbsolutePath().normalize()) {
            "External installation path is not trusted: $applicationPath"
        }
        val paths = layout.paths(productId)
        require(
            prepared.stagingDirectory.toAbsolutePath().normalize() == paths.staging,
        ) {
            "Prepared repair does not use the configured staging directory"
        }
        // Repair never creates rollbackPrevious, so one that exists comes from another interrupted
        // transaction.
        require(!Files.exists(paths.rollbackPrevious)) {
            "Interrupted transaction state must be recovered before repair"
        }
        val stagedApplication = bundleLocator.locate(prepared, spec)
        // Unlike activation, a missing application is allowed: repair then just installs the
        // staged bundle, and a failed run must leave the path absent again.
        val existedBefore = Files.isDirectory(applicationPath)
        val nonce = UUID.randomUUID().toString()
        val newTemporary = applicationPath.resolveSibling(
            ".${applicationPath.fileName}.easysale-repair-new-$nonce",
        )
        val oldTemporary = applicationPath.resolveSibling(
            ".${applicationPath.fileName}.easysale-repair-old-$nonce",
        )
        journalStore?.begin(
            ProductTransactionJournal(
                productId = productId,
                kind = ProductTransactionKind.EXTERNAL_REPAIR,
                installedBefore = installed,
                targetVersion = release.version,
                applicationPath = applicationPath.toString(),
                newTemporaryPath = newTemporary.toString(),
                oldTemporaryPath = oldTemporary.toString(),
                activeContentExistedBefore = existedBefore,
            ),
        )

        var movedCurrent = false
        var movedNew = false
        try {
            try {
                onProgress(HubOperationPhase.INSTALLING, 65)
                journalStore?.setPhase(productId, ProductTransactionPhase.EXTERNAL_REPAIR_COPY_NEW)
                fileOperations.copyBundle(stagedApplication, newTemporary)
                // Only an existing bundle is stopped and parked; with none, movedCurrent stays
                // false and the restore has nothing to move back.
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
                // Only currentVersion is set, to the value it already holds as checked above;
                // origin, path and rollbackVersion stay as registered.
                registry.put(
                    installed.copy(
                        currentVersion = release.version,
                    ),
                )
                journalStore?.setPhase(productId, ProductTransactionPhase.COMMITTED)
                // Repair never touches rollback storage, which is why the result reports the
                // rollback version already registered.
                fileOperations.deleteBundle(oldTemporary)
                fileOperations.deleteBundle(paths.staging)
                journalStore?.complete(productId)
                return ProductTransactionResult(
                    productId = productId,
                    currentVersion = release.version,
                    rollbackVersion = installed.rollbackVersion,
                )
            } catch (failure: Throwable) {
                // candidateMayBeRunning is movedNew: once the new bundle sits at the app path it
                // may have been started.
                restoreAfterExternalRepairFailure(
                    spec = spec,
                    applicationPath = applicationPath,
                    applicationWasPresent = existedBefore,
                    oldApplicationPath = oldTemporary,
                    currentMovedAside = movedCurrent,
                    candidateMayBeRunning = movedNew,
                    primaryFailure = failure,
                )
                restoreExternalRegistry(productId, installed, failure)
                // Closes the journal only when the app path is back as it was: absent if it was
                // absent, or a directory with no parked copy left.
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
            // Clears the staged copy only if the rename never took it.
            newTemporary.takeIf(Files::exists)?.let(fileOperations::deleteBundle)
        }
    }

    // Removes an external installation by parking the app bundle and the rollback storage under
    // temporary names, removing the registry entry, and then deleting what was parked. Nothing is
    // deleted before the registry change, so a failure can move both back.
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
        require(applicationPath == spec.applicationPath.toAbsolutePath().normalize()) {
            "External installation path is not trusted: $applicationPath"
        }
        // A missing app is allowed; then nothing is stopped or parked, and recovery must leave the
        // path absent.
        val existedBefore = Files.isDirectory(applicationPath)
        val paths = layout.paths(productId)
        // Rollback storage must agree with the registry first: absent when no rollback version is
        // recorded, a directory otherwise. The restore check after a failure applies the same
        // rule.
        if (installed.rollbackVersion == null) {
            require(!Files.exists(paths.rollback)) {
                "Registry has no rollback version but rollback storage exists"
            }
        } else {
            require(Files.isDirectory(paths.rollback)) {
                "External rollback storage is missing"
            }
        }
        require(!Files.exists(paths.rollbackPrevious)) {
            "Interrupted transaction state must be recovered before uninstall"
        }
        // uninstallRollback is where rollback storage is parked below, and moveBundle refuses an
        // existing target.
        require(!Files.exists(paths.uninstallRollback)) {
            "Interrupted uninstall rollback state must be recovered"
        }

        val nonce = UUID.randomUUID().toString()
        val oldTemporary =
            applicationPath.resolveSibling(".${applicationPath.fileName}.easysale-uninstall-old-$nonce")
        journalStore?.begin(
            ProductTransactionJournal(
                productId = productId,
                kind = ProductTransactionKind.EXTERNAL_UNINSTALL,
                installedBefore = installed,
                applicationPath = applicationPath.toString(),
                oldTemporaryPath = oldTemporary.toString(),
                activeContentExistedBefore = existedBefore,
            ),
        )
        var movedApplication = false
        var movedRollback = false
        try {
            // The app is stopped before its bundle is renamed away.
            if (existedBefore) {
                onProgress(HubOperationPhase.STOPPING, 20)
                runtime.stop(spec, applicationPath)
                journalStore?.setPhase(productId, ProductTransactionPhase.EXTERNAL_UNINSTALL_MOVE_CURRENT)
                onProgress(HubOperationPhase.REMOVING, 45)
                fileOperations.moveBundle(applicationPath, oldTemporary)
                movedApplication = true
            }
            // Rollback storage is parked whenever it exists, which the checks above tie to a
            // recorded rollback version.
            if (Files.exists(paths.rollback)) {
                journalStore?.setPhase(productId, ProductTransactionPhase.EXTERNAL_UNINSTALL_MOVE_ROLLBACK)
                onProgress(HubOperationPhase.REMOVING, 70)
                fileOperations.moveBundle(paths.rollback, paths.uninstallRollback)
                movedRollback = true
            }
            journalStore?.setPhase(productId, ProductTransactionPhase.EXTERNAL_UNINSTALL_REGISTRY)
            onProgress(HubOperationPhase.REMOVING, 90)
            // Removing the entry is the commit point: isExternalCommitted treats a missing entry
            // as a finished uninstall.
            registry.remove(productId)
            journalStore?.setPhase(productId, ProductTransactionPhase.COMMITTED)
            // oldTemporary and uninstallRollback may never have been created; deleting a path that
            // is absent is accepted.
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
                oldMovedAside = movedApplication,
                paths = paths,
                rollbackMoved = movedRollback,
                installedBefore = installed,
                originalFailure = failure,
            )
            // The journal stays open unless every path is back in its pre-uninstall state, so
            // recover can retry.
            if (externalUninstallStateRestored(installed, paths, applicationPath, existedBefore, oldTemporary)) {
                journalStore?.complete(productId)
            }
            throw ProductActivationException("Failed to uninstall $productId", failure)
        }
    }

    // The overload without a callback passes one that discards every progress update.
    override suspend fun rollback(installed: InstalledProduct): ProductTransactionResult = rollback(installed) { _, _ -> }

    // Swaps the current bundle for the copy in rollback storage and makes the replaced bundle the
    // new rollback copy, so the two versions trade places; e.g. current 2.0 with rollback 1.9 ends
    // as current 1.9 with rollback 2.0. The old rollback storage is replaced only after the
    // rolled-back app passes its health check.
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
        // Both the live bundle and its rollback copy must exist, since each becomes the source of
        // a copy below.
        require(Files.isDirectory(applicationPath)) { "Existing application is missing: $applicationPath" }
        val paths = layout.paths(productId)
        val rollbackApplicationPath = paths.rollback.resolve(applicationPath.fileName)
        require(Files.isDirectory(rollbackApplicationPath)) {
            "Rollback application bundle is missing: $rollbackApplicationPath"
        }
        require(!Files.exists(paths.rollbackPrevious)) {
            "Interrupted rollback state must be recovered before rollback"
        }
        val operationNonce = UUID.randomUUID().toString()
        val newApplicationPath = applicationPath.resolveSibling(
            ".${applicationPath.fileName}.easysale-rollback-new-$operationNonce",
        )
        val oldApplicationPath = applicationPath.resolveSibling(
            ".${applicationPath.fileName}.easysale-rollback-old-$operationNonce",
        )
        // The next rollback copy is built inside rollbackPrevious and becomes rollback storage
        // only after the health check passes.
        val nextRollbackApplicationPath = paths.rollbackPrevious.resolve(applicationPath.fileName)
        journalStore?.begin(
            ProductTransactionJournal(
                productId = productId,
                kind = ProductTransactionKind.EXTERNAL_ROLLBACK,
                installedBefore = installed,
                targetVersion = targetVersion,
                applicationPath = applicationPath.toString(),
                newTemporaryPath = newApplicationPath.toString(),
                oldTemporaryPath = oldApplicationPath.toString(),
            ),
        )

        // The three flags tell restoreAfterRollbackFailure which steps to undo.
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
                // Both copies are made while the app still runs; the second one is the bundle that
                // will go live.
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
                stashedCurrent = true
                journalStore?.setPhase(productId, ProductTransactionPhase.EXTERNAL_ROLLBACK_MOVE_NEW)
                fileOperations.moveBundle(newApplicationPath, applicationPath)
                promotedNew = true
                journalStore?.setPhase(productId, ProductTransactionPhase.EXTERNAL_ROLLBACK_START)
                onProgress(HubOperationPhase.STARTING, 80)
                runtime.start(spec, applicationPath)
                onProgress(HubOperationPhase.HEALTH_CHECK, 90)
                if (!waitUntilHealthy(spec, applicationPath)) {
                    // Thrown inside the try, so a failed health check runs the same restore as any
                    // other error.
                    throw IllegalArgumentException("Rolled back $productId failed health check")
                }

                journalStore?.setPhase(
                    productId,
                    ProductTransactionPhase.EXTERNAL_ROLLBACK_REPLACE_ROLLBACK,
                )
                // If a crash falls between this delete and the move, recoverExternalRollback sees
                // the REPLACE_ROLLBACK phase and rebuilds rollback storage from whichever side is
                // present.
                fileOperations.deleteBundle(paths.rollback)
                fileOperations.moveBundle(paths.rollbackPrevious, paths.rollback)
                promotedRollback = true
                journalStore?.setPhase(productId, ProductTransactionPhase.EXTERNAL_ROLLBACK_REGISTRY)
                // Current and rollback versions are swapped, matching the test that
                // isExternalCommitted applies to rollbacks.
                val updated = installed.copy(
                    currentVersion = targetVersion,
                    rollbackVersion = installed.currentVersion,
                )
                registry.put(updated)
                journalStore?.setPhase(productId, ProductTransactionPhase.COMMITTED)
                fileOperations.deleteBundle(oldApplicationPath)
                journalStore?.complete(productId)
                ProductTransactionResult(productId, targetVersion, installed.currentVersion)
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
                // Closes the journal only when the app is in place, nothing is parked, and
                // rollback storage agrees with the entry from before.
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
            if (Files.exists(newApplicationPath)) fileOperations.deleteBundle(newApplicationPath)
            // The previous rollback copy is kept while a journal entry still needs recovery.
            val journalEntry = journalStore?.read(productId)
            // Without a journal store, read yields null here, so rollbackPrevious is always
            // removed.
            if (journalEntry == null && Files.exists(paths.rollbackPrevious)) {
                fileOperations.deleteBundle(paths.rollbackPrevious)
            }
        }
    }

    // Checks the journal's paths against the trusted application spec, then runs the recovery step
    // that matches the journal's kind and marks the journal complete.
    internal suspend fun recover(journal: ProductTransactionJournal) {
        require(
            journal.kind == ProductTransactionKind.EXTERNAL_ACTIVATE ||
                journal.kind == ProductTransactionKind.EXTERNAL_ROLLBACK ||
                journal.kind == ProductTransactionKind.EXTERNAL_REPAIR ||
                journal.kind == ProductTransactionKind.EXTERNAL_UNINSTALL
        ) {
            "Unsupported external recovery kind: ${journal.kind}"
        }
        // Each recovery path ends by completing the journal in this store, so a store is required.
        val store = requireNotNull(journalStore) { "Transaction recovery requires a journal store" }
        val productId = journal.productId
        val spec = requireNotNull(bundleSpecResolver(productId)) {
            "External recovery is not configured for $productId"
        }
        // The journal is stored data, so its paths are checked again: the app path must equal the
        // spec's, and each temporary must be a sibling whose name starts with .<app>.easysale-, as
        // every temporary name built in this class does.
        val applicationPath = Path.of(requireNotNull(journal.applicationPath)).toAbsolutePath().normalize()
        require(applicationPath == spec.applicationPath.toAbsolutePath().normalize()) {
            "Recovery application path is not trusted: $applicationPath"
        }
        val oldTemporary = Path.of(requireNotNull(journal.oldTemporaryPath)).toAbsolutePath().normalize()
        require(oldTemporary.parent == applicationPath.parent)
        val trustedTemporaryPrefix = ".${applicationPath.fileName}.easysale-"
        require(oldTemporary.fileName.toString().startsWith(trustedTemporaryPrefix)) {
            "Recovery old temporary path is not trusted"
        }

        val paths = layout.paths(productId)
        // Uninstall is handled first because its journal records no new temporary path, which the
        // requireNotNull below would reject.
        if (journal.kind == ProductTransactionKind.EXTERNAL_UNINSTALL) {
            // A committed uninstall only needs its leftovers deleted; the registry already has no
            // entry.
            if (isExternalCommitted(journal)) {
                finishCommittedExternalUninstallRecovery(
                    journal = journal,
                    applicationPath = applicationPath,
                    oldTemporary = oldTemporary,
                    paths = paths,
                )
                store.complete(productId)
                return
            }
            recoverExternalUninstall(
                journal = journal,
                applicationPath = applicationPath,
                oldTemporary = oldTemporary,
                paths = paths,
            )
            // No original failure is passed, so a registry error propagates and the journal stays
            // open.
            restoreExternalRegistry(productId, journal.installedBefore)
            // The app is restarted only if it existed when the uninstall began.
            if (journal.activeContentExistedBefore == true) ensureExternalHealthy(spec, applicationPath)
            store.complete(productId)
            return
        }
        val newTemporary = Path.of(requireNotNull(journal.newTemporaryPath)).toAbsolutePath().normalize()
        require(newTemporary.parent == applicationPath.parent)
        require(newTemporary.fileName.toString().startsWith(trustedTemporaryPrefix)) {
            "Recovery new temporary path is not trusted"
        }

        // A committed run keeps its result: the app is brought to health and leftovers are
        // deleted, with no files moved back.
        if (isExternalCommitted(journal)) {
            finishCommittedExternalRecovery(
                journal = journal,
                spec = spec,
                applicationPath = applicationPath,
                newTemporary = newTemporary,
                oldTemporary = oldTemporary,
                paths = paths,
            )
            store.complete(productId)
            return
        }

        when (journal.kind) {
            ProductTransactionKind.EXTERNAL_ACTIVATE -> recoverExternalActivation(
                journal = journal,
                spec = spec,
                applicationPath = applicationPath,
                newTemporary = newTemporary,
                oldTemporary = oldTemporary,
                paths = paths,
            )

            ProductTransactionKind.EXTERNAL_ROLLBACK -> recoverExternalRollback(
                journal = journal,
                spec = spec,
                applicationPath = applicationPath,
                newTemporary = newTemporary,
                oldTemporary = oldTemporary,
                paths = paths,
            )

            ProductTransactionKind.EXTERNAL_REPAIR -> recoverExternalRepair(
                journal = journal,
                spec = spec,
                applicationPath = applicationPath,
                newTemporary = newTemporary,
                oldTemporary = oldTemporary,
                paths = paths,
            )

            else -> throw NoWhenBranchMatchedException()
        }
        // Each recovery step above throws on a state it cannot restore, so the registry is reset
        // and the journal completed only after the files are back.
        restoreExternalRegistry(productId, journal.installedBefore)
        // A repair of a missing app leaves nothing to start; every other kind needs the restored
        // app healthy.
        if (journal.kind != ProductTransactionKind.EXTERNAL_REPAIR || journal.activeContentExistedBefore == true) {
            ensureExternalHealthy(spec, applicationPath)
        }
        store.complete(productId)
    }

    // Decides whether an interrupted run passed its commit point, from the recorded phase or from
    // the registry, because each operation writes the registry before recording COMMITTED.
    private suspend fun isExternalCommitted(
        journal: ProductTransactionJournal,
    ): Boolean {
        if (journal.phase == ProductTransactionPhase.COMMITTED) {
            return true
        }

        val installed = registry.state().products.singleOrNull { item ->
            item.productId == journal.productId
        }

        return when (journal.kind) {
            // E.g. target 2.0 with an external registry entry at 2.0 counts as committed even
            // though the phase was never advanced.
            ProductTransactionKind.EXTERNAL_ACTIVATE -> {
                installed != null &&
                        installed.installationOrigin == InstallationOrigin.EXTERNAL &&
                        installed.currentVersion == journal.targetVersion
            }

            ProductTransactionKind.EXTERNAL_REPAIR -> {
                // A repair is never treated as committed from registry state.
                false
            }

            // Uninstalls start from a registered entry, so an absent one means the removal
            // happened.
            ProductTransactionKind.EXTERNAL_UNINSTALL -> {
                installed == null
            }

            // Committed when the registry shows the two versions swapped relative to
            // installedBefore; e.g. before current 2.0 with rollback 1.9, after current 1.9 with
            // rollback 2.0.
            ProductTransactionKind.EXTERNAL_ROLLBACK -> {
                val before = journal.installedBefore

                installed != null &&
                        before != null &&
                        installed.currentVersion == before.rollbackVersion &&
                        installed.rollbackVersion == before.currentVersion
            }

            else -> false
        }
    }

    // Finishes an uninstall whose registry removal already happened: it checks that the app and
    // rollback storage are gone, then deletes the parked copies.
    private fun finishCommittedExternalUninstallRecovery(
        journal: ProductTransactionJournal,
        applicationPath: Path,
        oldTemporary: Path,
        paths: ProductPaths,
    ) {
        // The registry removal follows both moves, so a path that still exists means the disk
        // disagrees with the registry and recovery stops with the journal open.
        require(!Files.exists(applicationPath)) {
            "Committed external uninstall still has an application bundle"
        }
        require(!Files.exists(paths.rollback)) {
            "Committed external uninstall still has rollback storage"
        }

        fileOperations.deleteBundle(path = oldTemporary)
        fileOperations.deleteBundle(path = paths.uninstallRollback)

        // Uninstall must not leave the staging directory behind.
        fileOperations.deleteBundle(path = paths.staging)
        fileOperations.deleteBundle(path = paths.rollbackPrevious)
    }

    // Undoes an uninstall that did not reach its registry change. It moves the parked app and
    // rollback storage back only where the original slot is empty, then checks every path against
    // the journal's before-state and throws on any difference.
    private fun recoverExternalUninstall(
        journal: ProductTransactionJournal,
        applicationPath: Path,
        oldTemporary: Path,
        paths: ProductPaths,
    ) {
        val before = requireNotNull(journal.installedBefore)
        val existedBefore = requireNotNull(journal.activeContentExistedBefore)

        // The move is skipped when the slot is occupied, since moveBundle would refuse it; the
        // checks below then decide whether that state is acceptable.
        if (Files.exists(oldTemporary) && !Files.exists(applicationPath)) {
            fileOperations.moveBundle(
                source = oldTemporary,
                target = applicationPath,
            )
        }

        if (
            Files.exists(paths.uninstallRollback) &&
            !Files.exists(paths.rollback)
        ) {
            fileOperations.moveBundle(
                source = paths.uninstallRollback,
                target = paths.rollback,
            )
        }

        if (existedBefore) {
            require(Files.isDirectory(applicationPath)) {
                "Could not restore external application after interrupted uninstall"
            }
        } else {
            require(!Files.exists(applicationPath)) {
                "External application appeared while recovering uninstall"
            }
        }

        // Rollback storage must agree with the registered rollback version, the same rule that
        // uninstall checks before it starts.
        if (before.rollbackVersion == null) {
            require(!Files.exists(paths.rollback)) {
                "Could not restore empty external rollback state"
            }
        } else {
            require(Files.isDirectory(paths.rollback)) {
                "Could not restore external rollback storage"
            }
        }

        // Both parked paths must be gone; if a slot was occupied, its parked copy stays and
        // recovery fails here rather than deleting either side.
        require(!Files.exists(oldTemporary))
        require(!Files.exists(paths.uninstallRollback))
    }

    // Finishes a committed activation, repair or rollback: the app must exist and be healthy, and
    // then only the leftovers are deleted.
    private suspend fun finishCommittedExternalRecovery(
        journal: ProductTransactionJournal,
        spec: MacOsTrustedApplicationSpec,
        applicationPath: Path,
        newTemporary: Path,
        oldTemporary: Path,
        paths: ProductPaths,
    ) {
        require(Files.isDirectory(applicationPath)) {
            "Committed external application is missing"
        }

        // Committed external recovery must not be based on process state only.
        ensureExternalHealthy(
            spec = spec,
            applicationPath = applicationPath,
        )

        // After commit the temporaries and any parked rollback are only leftovers, so they are
        // deleted whether or not they exist.
        fileOperations.deleteBundle(newTemporary)
        fileOperations.deleteBundle(oldTemporary)

        fileOperations.deleteBundle(
            path = paths.rollbackPrevious,
        )

        // Rollback does not use the staging directory, so staging is cleared only for activation
        // and repair.
        when (journal.kind) {
            ProductTransactionKind.EXTERNAL_ACTIVATE,
            ProductTransactionKind.EXTERNAL_REPAIR -> {
                fileOperations.deleteBundle(paths.staging)
            }

            else -> Unit
        }
    }

    // Undoes an uncommitted activation. If the old bundle was parked, it stops whatever runs at
    // the target and puts the parked bundle back; then it deletes the candidate, returns rollback
    // storage to its state before the activation, discards staging and requires the app directory
    // to exist.
    private suspend fun recoverExternalActivation(
        journal: ProductTransactionJournal,
        spec: MacOsTrustedApplicationSpec,
        applicationPath: Path,
        newTemporary: Path,
        oldTemporary: Path,
        paths: ProductPaths,
    ) {
        if (Files.exists(oldTemporary)) {
            // A failed stop must not block restoring the old bundle.
            runCatching {
                runtime.stop(
                    spec = spec,
                    applicationPath = applicationPath,
                )
            }

            // The target may hold the new bundle or nothing, depending on whether the crash came
            // before or after the candidate's rename.
            if (Files.exists(applicationPath)) {
                fileOperations.deleteBundle(
                    path = applicationPath,
                )
            }

            fileOperations.moveBundle(
                source = oldTemporary,
                target = applicationPath,
            )
        }

        if (Files.exists(newTemporary)) {
            fileOperations.deleteBundle(newTemporary)
        }

        val before = journal.installedBefore

        // With an earlier rollback version, a parked rollbackPrevious is the old rollback storage
        // and replaces what this run made; if it is absent, the old storage was never parked and
        // is still in place.
        if (before?.rollbackVersion != null) {
            if (Files.exists(paths.rollbackPrevious)) {
                fileOperations.deleteBundle(
                    path = paths.rollback,
                )

                fileOperations.moveBundle(
                    source = paths.rollbackPrevious,
                    target = paths.rollback,
                )
            }
        } else {
            // With no earlier rollback version, any rollback storage present from PREPARE_ROLLBACK
            // onward was made by this run and is deleted; in COPY_NEW nothing had been created
            // yet.
            val beforeRollbackReplaceStarted = setOf(
                ProductTransactionPhase.EXTERNAL_ACTIVATE_PREPARE_ROLLBACK,
                ProductTransactionPhase.EXTERNAL_ACTIVATE_MOVE_CURRENT,
                ProductTransactionPhase.EXTERNAL_ACTIVATE_MOVE_NEW,
                ProductTransactionPhase.EXTERNAL_ACTIVATE_START,
                ProductTransactionPhase.EXTERNAL_ACTIVATE_REGISTRY,
            )

            if (journal.phase in beforeRollbackReplaceStarted) {
                fileOperations.deleteBundle(
                    path = paths.rollback,
                )

                fileOperations.deleteBundle(
                    path = paths.rollbackPrevious,
                )
            }
        }

        fileOperations.deleteBundle(
            path = paths.staging,
        )

        require(Files.isDirectory(applicationPath)) {
            "Could not restore external application"
        }
    }

    // Undoes an uncommitted repair. The app is stopped first because recovery cannot tell whether
    // the candidate was started; then a parked original is moved back, or, for a repair of a
    // missing app, anything at the path is deleted.
    private suspend fun recoverExternalRepair(
        journal: ProductTransactionJournal,
        spec: MacOsTrustedApplicationSpec,
        applicationPath: Path,
        newTemporary: Path,
        oldTemporary: Path,
        paths: ProductPaths,
    ) {
        val existedBefore = requireNotNull(journal.activeContentExistedBefore)
        runCatching { runtime.stop(spec, applicationPath) }
        when {
            // If the original existed but no parked copy is found, it was never moved aside, so
            // the path still holds it and is left alone.
            existedBefore && Files.exists(oldTemporary) -> {
                if (Files.exists(applicationPath)) {
                    fileOperations.deleteBundle(applicationPath)
                }
                fileOperations.moveBundle(oldTemporary, applicationPath)
            }

            !existedBefore -> {
                if (Files.exists(applicationPath)) {
                    fileOperations.deleteBundle(applicationPath)
                }
            }
        }
        if (Files.exists(newTemporary)) {
            fileOperations.deleteBundle(newTemporary)
        }
        fileOperations.deleteBundle(paths.staging)
        // The final state must match the journal: a directory if the app existed before the
        // repair, no path at all if it did not.
        if (existedBefore) {
            require(Files.isDirectory(applicationPath)) {
                "Could not restore external application before repair"
            }
        } else {
            require(!Files.exists(applicationPath)) {
                "Could not restore missing external application state"
            }
        }
    }

    // Undoes an uncommitted rollback. In the REPLACE_ROLLBACK and REGISTRY phases rollback storage
    // may be half swapped, so it is rebuilt to hold the version being rolled back to; in earlier
    // phases only a partial next-rollback copy is deleted. Then the parked bundle goes back to the
    // app path and the candidate is deleted.
    private suspend fun recoverExternalRollback(
        journal: ProductTransactionJournal,
        spec: MacOsTrustedApplicationSpec,
        applicationPath: Path,
        newTemporary: Path,
        oldTemporary: Path,
        paths: ProductPaths,
    ) {
        val replacementMayHaveStarted =
            journal.phase == ProductTransactionPhase.EXTERNAL_ROLLBACK_REPLACE_ROLLBACK ||
                journal.phase == ProductTransactionPhase.EXTERNAL_ROLLBACK_REGISTRY
        // The rolled-back version may already run from applicationPath, so it is stopped before its
        // bundle is replaced. A failed stop must not block the restore.
        if (replacementMayHaveStarted || Files.exists(oldTemporary)) {
            runCatching { runtime.stop(spec, applicationPath) }
        }
        when {
            replacementMayHaveStarted -> {
                when {
                    // Both exist, so the old rollback storage was never deleted and the new copy
                    // in rollbackPrevious is dropped.
                    Files.exists(paths.rollbackPrevious) && Files.exists(paths.rollback) -> {
                        fileOperations.deleteBundle(paths.rollbackPrevious)
                    }

                    // The old rollback storage was deleted, so it is rebuilt from the live bundle,
                    // which in these phases is the version being rolled back to.
                    Files.exists(paths.rollbackPrevious) -> {
                        fileOperations.copyBundle(applicationPath, paths.rollback.resolve(applicationPath.fileName))
                        fileOperations.deleteBundle(paths.rollbackPrevious)
                    }

                    // The move already happened, so rollback holds the replaced bundle; a copy of
                    // the live bundle is built in rollbackPrevious and moved in its place.
                    Files.exists(paths.rollback) -> {
                        val recoveryDirectory = paths.rollbackPrevious
                        val recoveryApplication = recoveryDirectory.resolve(applicationPath.fileName)
                        fileOperations.copyBundle(applicationPath, recoveryApplication)
                        fileOperations.deleteBundle(paths.rollback)
                        fileOperations.moveBundle(recoveryDirectory, paths.rollback)
                    }
                }
            }

            // Before these phases rollback storage was not touched, so only the partial
            // next-rollback copy is deleted.
            Files.exists(paths.rollbackPrevious) -> {
                fileOperations.deleteBundle(paths.rollbackPrevious)
            }
        }
        // The parked pre-rollback bundle replaces whatever the renames left at the app path.
        if (Files.exists(oldTemporary)) {
            if (Files.exists(applicationPath)) {
                fileOperations.deleteBundle(applicationPath)
            }
            fileOperations.moveBundle(oldTemporary, applicationPath)
        }
        if (Files.exists(newTemporary)) {
            fileOperations.deleteBundle(newTemporary)
        }
        require(Files.isDirectory(applicationPath)) { "Could not restore external application" }
        require(Files.isDirectory(paths.rollback)) { "Could not restore external rollback bundle" }
    }

    // Starts the app only when it is not already healthy, then polls; check throws
    // IllegalStateException if it never becomes healthy.
    private suspend fun ensureExternalHealthy(
        spec: MacOsTrustedApplicationSpec,
        applicationPath: Path,
    ) {
        if (runtime.isHealthy(spec, applicationPath)) return
        runtime.start(spec, applicationPath)
        check(waitUntilHealthy(spec, applicationPath)) {
            "Restored external application failed health check"
        }
    }

    // True when rollback storage matches installedBefore: rollbackPrevious must be absent, and
    // rollback storage must be missing when no rollback version is registered, or contain the
    // bundle directory when one is; e.g. rollbackVersion 1.9 needs <rollback>/X.app.
    private fun externalRollbackStorageMatches(
        installedBefore: InstalledProduct?,
        paths: ProductPaths,
        applicationPath: Path,
    ): Boolean {
        if (Files.exists(paths.rollbackPrevious)) return false
        return if (installedBefore?.rollbackVersion == null) {
            !Files.exists(paths.rollback)
        } else {
            Files.isDirectory(paths.rollback.resolve(applicationPath.fileName))
        }
    }

    // Restores the previous registry entry; a failure is rethrown unless it can be attached to originalFailure.
    private suspend fun restoreExternalRegistry(productId: ProductId, installedBefore: InstalledProduct?, originalFailure: Throwable? = null) {
        // A null before-state means there was no entry, so any entry the failed run wrote is
        // removed.
        runCatching { if (installedBefore == null) registry.remove(productId) else registry.put(installedBefore) }.onFailure { failure ->
            if (originalFailure == null) throw failure
            originalFailure.addSuppressed(failure)
        }
    }

    // Moves the bundles back, restores the registry entry and restarts the application if needed;
    // every failure is attached to originalFailure.
    private suspend fun restoreAfterExternalUninstallFailure(
        spec: MacOsTrustedApplicationSpec,
        applicationPath: Path,
        existedBefore: Boolean,
        oldTemporary: Path,
        oldMovedAside: Boolean,
        paths: ProductPaths,
        rollbackMoved: Boolean,
        installedBefore: InstalledProduct,
        originalFailure: Throwable
    ) {
        runCatching {
            // Each move back needs its flag, its parked copy and an empty slot, so a step that
            // never ran is not undone.
            if (oldMovedAside && Files.exists(oldTemporary) && !Files.exists(applicationPath)) {
                fileOperations.moveBundle(oldTemporary, applicationPath)
            }
            if (rollbackMoved && Files.exists(paths.uninstallRollback) && !Files.exists(paths.rollback)) {
                fileOperations.moveBundle(paths.uninstallRollback, paths.rollback)
            }
            // The registry is restored inside the same runCatching, after both moves, so a move
            // that throws skips it.
            registry.put(installedBefore)
        }.onFailure(originalFailure::addSuppressed)
        // A restart is attempted only when the app existed before and is back in place.
        if (!existedBefore || !Files.isDirectory(applicationPath)) return
        runCatching {
            if (!runtime.isHealthy(spec, applicationPath)) {
                runtime.start(spec, applicationPath)
                check(waitUntilHealthy(spec, applicationPath)) { "Restored application failed health check" }
            }
        }.onFailure(originalFailure::addSuppressed)
    }

    // True when the application, rollback and temporary paths are back in their pre-uninstall state.
    private fun externalUninstallStateRestored(
        installed: InstalledProduct,
        paths: ProductPaths,
        applicationPath: Path,
        applicationWasPresent: Boolean,
        oldApplicationPath: Path
    ): Boolean {
        val applicationMatches = if (applicationWasPresent) {
            Files.isDirectory(applicationPath)
        } else {
            !Files.exists(applicationPath)
        }
        val rollbackMatches = if (installed.rollbackVersion == null) {
            !Files.exists(paths.rollback)
        } else {
            Files.isDirectory(paths.rollback)
        }
        // Parked copies that remain mean the restore was incomplete, so the journal must stay open
        // for recovery.
        return applicationMatches &&
            rollbackMatches &&
            !Files.exists(oldApplicationPath) &&
            !Files.exists(paths.uninstallRollback)
    }

    // Best-effort restore of the previous application; every failure is attached to primaryFailure.
    private suspend fun restoreAfterExternalRepairFailure(
        spec: MacOsTrustedApplicationSpec,
        applicationPath: Path,
        applicationWasPresent: Boolean,
        oldApplicationPath: Path,
        currentMovedAside: Boolean,
        candidateMayBeRunning: Boolean,
        primaryFailure: Throwable
    ) {
        // A candidate that reached the app path may have been started, so it is stopped and
        // deleted before the original can move back.
        if (candidateMayBeRunning) {
            try {
                runtime.stop(spec, applicationPath)
            } catch (cause: Throwable) {
                primaryFailure.addSuppressed(cause)
            }
            try {
                if (Files.exists(applicationPath)) fileOperations.deleteBundle(applicationPath)
            } catch (cause: Throwable) {
                primaryFailure.addSuppressed(cause)
            }
        }
        // moveBundle refuses an existing target, which the deletion above clears when the
        // candidate went live.
        if (applicationWasPresent && currentMovedAside && Files.exists(oldApplicationPath)) {
            try {
                fileOperations.moveBundle(oldApplicationPath, applicationPath)
            } catch (cause: Throwable) {
                primaryFailure.addSuppressed(cause)
            }
        }
        // A repair of a missing app leaves nothing to restart.
        if (applicationWasPresent && Files.isDirectory(applicationPath)) {
            try {
                if (!runtime.isHealthy(spec, applicationPath)) {
                    runtime.start(spec, applicationPath)
                    check(waitUntilHealthy(spec, applicationPath)) {
                        "Restored application failed health check"
                    }
                }
            } catch (cause: Throwable) {
                primaryFailure.addSuppressed(cause)
            }
        }
    }

    // Puts the previous application back after a failed rollback: stops the new application,
    // restores the rollback copy, removes leftovers, moves the old bundle back, starts the
    // application again and checks its health. Failures are recorded as suppressed on the
    // original failure.
    private suspend fun restoreAfterRollbackFailure(
        spec: MacOsTrustedApplicationSpec,
        applicationPath: Path,
        paths: ProductPaths,
        oldTemporary: Path,
        oldMovedAside: Boolean,
        newActivated: Boolean,
        rollbackReplaced: Boolean,
        originalFailure: Throwable
    ) {
        // Only a bundle that went live may be running, so the stop depends on newActivated.
        if (newActivated) runCatching { runtime.stop(spec, applicationPath) }.onFailure(originalFailure::addSuppressed)
        // If rollback storage was already replaced, the live bundle, still the version rolled back
        // to, is copied into rollbackPrevious and swapped in. This must run before the live bundle
        // is deleted below, since it is the copy source.
        if (rollbackReplaced) {
            runCatching {
                val restoredRollback = paths.rollbackPrevious.resolve(applicationPath.fileName)
                fileOperations.copyBundle(applicationPath, restoredRollback)
                fileOperations.deleteBundle(paths.rollback)
                fileOperations.moveBundle(paths.rollbackPrevious, paths.rollback)
            }.onFailure(originalFailure::addSuppressed)
        }
        if (newActivated && Files.exists(applicationPath)) {
            runCatching { fileOperations.deleteBundle(applicationPath) }.onFailure(originalFailure::addSuppressed)
        }
        if (oldMovedAside && Files.exists(oldTemporary)) {
            runCatching { fileOperations.moveBundle(oldTemporary, applicationPath) }.onFailure(originalFailure::addSuppressed)
        }
        // Only a bundle this run moved aside is restarted, and it must pass the health check.
        if (oldMovedAside && Files.isDirectory(applicationPath)) {
            runCatching {
                runtime.start(spec, applicationPath)
                check(waitUntilHealthy(spec, applicationPath)) { "Restored application failed health check" }
            }.onFailure(originalFailure::addSuppressed)
        }
    }

    // Best-effort undo of a failed activation, with each step's error attached to originalFailure.
    // It removes the candidate if it went live, moves the parked old bundle back and starts it,
    // deletes this run's rollback storage and moves the parked previous rollback back.
    private suspend fun restoreAfterFailure(
        spec: MacOsTrustedApplicationSpec,
        applicationPath: Path,
        paths: ProductPaths,
        rollbackPrepared: Boolean,
        oldTemporary: Path,
        oldMovedAside: Boolean,
        newActivated: Boolean,
        originalFailure: Throwable,
    ) {
        if (newActivated) {
            runCatching { runtime.stop(spec, applicationPath) }.onFailure(originalFailure::addSuppressed)
            // The target must be cleared before the old bundle returns, since moveBundle refuses
            // an existing target.
            runCatching { fileOperations.deleteBundle(applicationPath) }.onFailure(originalFailure::addSuppressed)
        }
        if (oldMovedAside && Files.exists(oldTemporary)) {
            runCatching {
                fileOperations.moveBundle(oldTemporary, applicationPath)
            }.onFailure(originalFailure::addSuppressed)
            // The restored app is started without waiting for it to report healthy.
            runCatching { runtime.start(spec, applicationPath) }.onFailure(originalFailure::addSuppressed)
        }
        if (rollbackPrepared) runCatching { fileOperations.deleteBundle(paths.rollback) }
            .onFailure(originalFailure::addSuppressed)
        // Checked whatever rollbackPrepared says: activation refuses to start while
        // rollbackPrevious exists, so one present here was parked by this run.
        if (Files.exists(paths.rollbackPrevious)) {
            runCatching {
                fileOperations.moveBundle(paths.rollbackPrevious, paths.rollback)
            }.onFailure(originalFailure::addSuppressed)
        }
    }

    /** Polls the runtime up to 50 times, 100 ms apart, until it reports healthy. */
    private suspend fun waitUntilHealthy(
        spec: MacOsTrustedApplicationSpec,
        applicationPath: Path,
    ): Boolean {
        // That is 49 delays of 100 ms, about 4.9 seconds, plus the time of each check; a healthy
        // first check returns at once.
        repeat(50) {
            if (runtime.isHealthy(spec, applicationPath)) return true
            delay(100L)
        }
        return false
    }
}
