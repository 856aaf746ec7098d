/*
 * Runs managed product installs, repairs, rollbacks and uninstalls as journaled directory
 * transactions over per-product slots: current, rollback, staging, rollbackPrevious and two
 * uninstall holding slots. Each public operation first checks that the registry and the disk
 * agree. It then begins a journal, stops the runtime and renames directories in a fixed order
 * through moveDirectory, recording a phase before each step. After that it starts and
 * health-checks the product, updates the registry where needed, journals COMMITTED and deletes
 * leftover copies before completing the journal. On failure, restore helpers undo the moves and
 * put back the registry entry, attaching their own errors as suppressed exceptions. recover reads
 * an interrupted journal's kind and phase to finish or undo the work on disk, and then restores
 * the registry and runtime.
 */
package am.easysale.hub.service

import am.easysale.hub.core.HubOperationPhase
import am.easysale.hub.core.InstallationOrigin
import am.easysale.hub.core.InstalledProduct
import am.easysale.hub.core.ProductId
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.exists
import kotlin.io.path.isDirectory

/**
 * When journalStore is null, every journal call below is skipped by the safe calls: the operations
 * still run but leave no record, and recover refuses to run.
 */
class FilesystemProductTransaction(
    private val layout: ProductLayout,
    private val registry: InstallationRegistry,
    private val runtime: ProductRuntimeController,
    private val journalStore: ProductTransactionJournalStore? = null,
) {
    /**
     * Installs a prepared release as the new current version and returns the new current and
     * rollback versions. Example: installed 1.0 with rollback 0.9, activating 1.1: rollback (0.9)
     * moves to rollbackPrevious, current (1.0) moves to rollback, staging (1.1) moves to current.
     * After commit, rollbackPrevious is deleted and the registry holds 1.1 with rollback 1.0.
     */
    suspend fun activate(
        prepared: PreparedProductRelease,
        onProgress: (HubOperationPhase, progress: Int) -> Unit,
    ): ProductTransactionResult {
        val release = prepared.release
        val paths = layout.paths(release.productId)
        // The prepared path is made absolute and normalized before comparing, so any spelling that
        // resolves to the layout's staging slot is accepted; all moves below use paths.staging.
        require(prepared.stagingDirectory.toAbsolutePath().normalize() == paths.staging) {
            "Prepared release does not use the configured product staging directory"
        }
        require(paths.staging.isDirectory()) { "Prepared staging directory is missing" }
        // Activation needs this slot free to park the old rollback, and moveDirectory refuses an
        // existing target.
        require(!paths.rollbackPrevious.exists()) {
            "Interrupted rollback state must be recovered before activation"
        }

        // singleOrNull yields null both when no entry matches and when several do, so duplicate
        // entries are treated as not installed.
        val installedBefore = registry.state().products.singleOrNull { it.productId == release.productId }
        // Validation runs before the journal begins, so a registry/disk mismatch throws without
        // leaving a journal behind.
        validateFilesystemBeforeActivation(paths, installedBefore)
        // Each setPhase below is written before the move it names, so after a crash recover can
        // tell which move may have been under way.
        journalStore?.begin(
            ProductTransactionJournal(
                productId = release.productId,
                kind = ProductTransactionKind.MANAGED_ACTIVATE,
                installedBefore = installedBefore,
                targetVersion = release.version,
            ),
        )

        // Set once any directory has been moved, so a failure needs a filesystem rollback.
        var anyDirectoryMoved = false

        // runCatching catches any Throwable from the block, including the health-check require.
        // recoverCatching always ends by throwing, so map runs only after a full success.
        return runCatching {
            onProgress(HubOperationPhase.STOPPING, 65)
            runtime.stop(release.productId)

            onProgress(HubOperationPhase.INSTALLING, 75)
            // After validation, rollback exists only when the registry lists a rollback version;
            // it must leave its slot before current can move into it.
            if (paths.rollback.exists()) {
                journalStore?.setPhase(
                    release.productId,
                    ProductTransactionPhase.MANAGED_ACTIVATE_MOVE_OLD_ROLLBACK,
                )
                moveDirectory(paths.rollback, paths.rollbackPrevious)
                anyDirectoryMoved = true
            }
            // current is absent on a first install, so no previous version is kept as rollback.
            if (paths.current.exists()) {
                journalStore?.setPhase(
                    release.productId,
                    ProductTransactionPhase.MANAGED_ACTIVATE_MOVE_CURRENT,
                )
                moveDirectory(paths.current, paths.rollback)
                anyDirectoryMoved = true
            }
            journalStore?.setPhase(
                release.productId,
                ProductTransactionPhase.MANAGED_ACTIVATE_MOVE_STAGING,
            )
            // Staging moves last, so a failure in the earlier moves never leaves the new release
            // half placed.
            moveDirectory(paths.staging, paths.current)
            anyDirectoryMoved = true

            // The START phase is recorded before the runtime is started, so recovery undoes a
            // start that crashed or was never checked.
            journalStore?.setPhase(release.productId, ProductTransactionPhase.MANAGED_ACTIVATE_START)
            onProgress(HubOperationPhase.STARTING, 88)
            runtime.start(release.productId, paths.current)
            onProgress(HubOperationPhase.HEALTH_CHECK, 94)
            // A failed check throws IllegalArgumentException, which takes the same restore path as
            // any other failure.
            require(runtime.isHealthy(release.productId, paths.current)) {
                "New product version failed health check"
            }

            journalStore?.setPhase(
                release.productId,
                ProductTransactionPhase.MANAGED_ACTIVATE_REGISTRY,
            )
            // The registry is written only after the health check passes; rollbackVersion is null
            // on a first install.
            registry.put(
                InstalledProduct(
                    productId = release.productId,
                    currentVersion = release.version,
                    rollbackVersion = installedBefore?.currentVersion,
                ),
            )
            // COMMITTED is journaled after the registry write, so a crash between the two is
            // resolved by isCommitted comparing the registry with targetVersion.
            journalStore?.setPhase(
                release.productId,
                ProductTransactionPhase.COMMITTED,
            )
            // A copy that could not be deleted keeps the journal open, so recovery at the next start
            // tries the deletion again.
            if (paths.rollbackPrevious.toFile().deleteRecursively()) journalStore?.complete(release.productId)
        }.recoverCatching { failure ->
            if (anyDirectoryMoved) {
                // Only runs when something was renamed; a failure before any move leaves the
                // directories as they were.
                rollbackFailedActivation(release.productId, paths, installedBefore, failure)
            }
            // This runs even if registry.put never happened: it rewrites the earlier entry or
            // removes it on a first install, attaching any error to the failure.
            restoreRegistryState(release.productId, installedBefore, failure)
            // The journal closes only when disk matches the earlier registry state; otherwise it
            // stays open for recover.
            if (filesystemMatchesInstalledState(paths, installedBefore)) {
                journalStore?.complete(release.productId)
            }
            throw ProductActivationException(
                "Failed to activate ${release.productId} ${release.version}",
                failure,
            )
        }.map {
            // rollbackVersion is the version that was current before, matching what was written to
            // the registry.
            ProductTransactionResult(
                productId = release.productId,
                currentVersion = release.version,
                rollbackVersion = installedBefore?.currentVersion,
            )
        }.getOrThrow()
    }

    // The repair transaction validates the installed product and the prepared release, moves the current
    // install aside, activates the staged release, checks its health and commits, restoring the
    // previous state on failure.
    suspend fun repair(
        prepared: PreparedProductRelease,
        onProgress: (phase: HubOperationPhase, percent: Int) -> Unit = { _, _ -> },
    ): ProductTransactionResult {
        val release = prepared.release
        val productId = release.productId
        // Repair requires an existing entry; error() is not used here, but the thrown type is the
        // same IllegalStateException.
        val installedBefore = registry.state().products.singleOrNull { it.productId == productId }
            ?: throw IllegalStateException("$productId is not installed")

        // Only managed installs are handled here; external ones are turned away before anything is
        // journaled.
        require(installedBefore.installationOrigin != InstallationOrigin.EXTERNAL) {
            "External products must use the external repair transaction"
        }

        // Repair reinstalls the same version, so the staged release must carry the installed
        // version exactly.
        require(release.version == installedBefore.currentVersion) {
            "Repair release ${release.version} does not match installed version ${installedBefore.currentVersion}"
        }

        val paths = layout.paths(productId)
        require(prepared.stagingDirectory.toAbsolutePath().normalize() == paths.staging) {
            "Prepared repair does not use the configured staging directory"
        }

        // Both the staged copy and the live install must exist, because repair swaps one for the
        // other.
        require(Files.isDirectory(paths.staging)) { "Prepared repair staging directory is missing" }

        require(Files.isDirectory(paths.current)) {
            "Managed repair requires the current product directory"
        }

        require(!Files.exists(paths.rollbackPrevious)) {
            "Interrupted transaction state must be recovered before repair"
        }

        // Registry and disk must agree on rollback; repair never touches the rollback slot, so
        // this state must already hold.
        if (installedBefore.rollbackVersion == null) {
            require(!Files.exists(paths.rollback)) {
                "Registry has no rollback version but rollback directory exists"
            }
        } else {
            require(Files.isDirectory(paths.rollback)) {
                "Registry has a rollback version but rollback directory is missing"
            }
        }

        // The journal is opened only after every check passes, so a rejected repair leaves no
        // record.
        journalStore?.begin(
            ProductTransactionJournal(
                productId = productId,
                kind = ProductTransactionKind.MANAGED_REPAIR,
                installedBefore = installedBefore,
                targetVersion = release.version,
                activeContentExistedBefore = true,
            ),
        )

        // oldMovedAside is set once current sits in rollbackPrevious, and repairedActivated once
        // the staged copy sits in current. restoreAfterRepairFailure uses these flags to decide
        // what to delete and what to move back.
        var oldMovedAside = false
        var repairedActivated = false

        try {
            onProgress(HubOperationPhase.STOPPING, 65)
            runtime.stop(productId)
            // The phase names the move about to happen, so a crash here is undone by moving
            // rollbackPrevious back if current is missing.
            journalStore?.setPhase(productId, ProductTransactionPhase.MANAGED_REPAIR_MOVE_CURRENT)

            onProgress(HubOperationPhase.INSTALLING, 75)
            // Repair parks the old install in rollbackPrevious, not rollback, so the existing
            // rollback version survives.
            moveDirectory(paths.current, paths.rollbackPrevious)
            oldMovedAside = true
            journalStore?.setPhase(productId, ProductTransactionPhase.MANAGED_REPAIR_MOVE_STAGING)

            moveDirectory(paths.staging, paths.current)
            // From here current holds the repaired copy, which a failure must delete before the
            // old install can return.
            repairedActivated = true
            journalStore?.setPhase(productId, ProductTransactionPhase.MANAGED_REPAIR_START)

            onProgress(HubOperationPhase.STARTING, 88)
            runtime.start(productId, paths.current)

            onProgress(HubOperationPhase.HEALTH_CHECK, 94)
            // The repaired files are started from current, the same path that activation uses.
            require(runtime.isHealthy(productId, paths.current)) {
                "Repaired product failed health check"
            }

            // The registry is not written on success, because current and rollback versions are
            // unchanged.
            journalStore?.setPhase(productId, ProductTransactionPhase.COMMITTED)
            // Repair keeps the existing rollback; only the moved-aside copy is removed.
            // As in activation, an undeleted copy keeps the journal open for recovery.
            if (paths.rollbackPrevious.toFile().deleteRecursively()) journalStore?.complete(productId)

            // The returned versions are the installed ones, since a repair changes files but not
            // versions.
            return ProductTransactionResult(
                productId,
                currentVersion = installedBefore.currentVersion,
                rollbackVersion = installedBefore.rollbackVersion,
            )
        } catch (failure: Throwable) {
            // Disk and runtime are restored before the registry; each helper attaches its own
            // errors to failure instead of throwing.
            restoreAfterRepairFailure(productId, paths, oldMovedAside, repairedActivated, failure)
            restoreRegistryState(productId, installedBefore, failure)

            // If restore left a holding slot or a missing directory, the journal stays open so
            // recover can retry.
            if (filesystemMatchesInstalledState(paths, installedBefore)) {
                journalStore?.complete(productId)
            }
            throw ProductActivationException(
                "Failed to repair $productId ${installedBefore.currentVersion}",
                failure,
            )
        }
    }

    /**
     * Removes a managed product by moving current and rollback into uninstall holding slots,
     * dropping the registry entry, then deleting the holding slots and staging.
     */
    suspend fun uninstall(
        productId: ProductId,
        onProgress: (HubOperationPhase, Int) -> Unit = { _, _ -> }
    ) {
        // error() throws IllegalStateException before any state is touched.
        val installed = registry.state().products.singleOrNull { existing ->
            existing.productId == productId
        } ?: error("$productId is not installed")
        require(installed.installationOrigin != InstallationOrigin.EXTERNAL) {
            "External products must use the external uninstall transaction"
        }

        val paths = layout.paths(productId)
        // Every slot is checked up front: current must exist, rollback must match the registry,
        // and all three holding slots must be empty.
        require(Files.isDirectory(paths.current)) {
            "Current product directory is missing"
        }
        if (installed.rollbackVersion == null) {
            require(!Files.exists(paths.rollback)) {
                "Registry has no rollback version but rollback directory exists"
            }
        } else {
            require(Files.isDirectory(paths.rollback)) {
                "Registry has a rollback version but rollback directory is missing"
            }
        }
        require(!Files.exists(paths.rollbackPrevious)) {
            "Interrupted transaction state must be recovered before uninstall"
        }
        require(!Files.exists(paths.uninstallCurrent)) {
            "Interrupted uninstall current state must be recovered"
        }
        require(!Files.exists(paths.uninstallRollback)) {
            "Interrupted uninstall rollback state must be recovered"
        }
        // movedCurrent and movedRollback record which holding slots this run filled, so restore
        // moves back only those.
        var movedCurrent = false
        var movedRollback = false

        journalStore?.begin(
            ProductTransactionJournal(
                kind = ProductTransactionKind.MANAGED_UNINSTALL,
                productId = productId,
                installedBefore = installed
            )
        )

        // Health before stopping decides whether restoreAfterUninstallFailure should start the
        // product again.
        val wasRunning = runtime.isHealthy(productId, paths.current)
        try {
            onProgress(HubOperationPhase.STOPPING, 20)
            runtime.stop(productId)
            journalStore?.setPhase(
                productId,
                ProductTransactionPhase.MANAGED_UNINSTALL_MOVE_CURRENT
            )

            onProgress(HubOperationPhase.REMOVING, 45)
            moveDirectory(paths.current, paths.uninstallCurrent)
            movedCurrent = true
            // rollback is absent when the registry has no rollback version, and then the second
            // move is skipped.
            if (Files.exists(paths.rollback)) {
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
            // The registry entry is removed only after both directories are out of their live
            // slots.
            registry.remove(productId)
            // A failed integration cleanup does not undo the uninstall.
            runCatching { runtime.removeIntegration(productId) }
            // From COMMITTED on, recovery finishes the uninstall forward and never restores it.
            journalStore?.setPhase(productId, ProductTransactionPhase.COMMITTED)
            // Deletion runs only after COMMITTED is journaled; a copy that could not be deleted
            // keeps the journal open for recovery.
            val currentDeleted = paths.uninstallCurrent.toFile().deleteRecursively()
            val rollbackDeleted = paths.uninstallRollback.toFile().deleteRecursively()
            // The staging result does not affect completion; only the two holding slots keep the
            // journal open.
            paths.staging.toFile().deleteRecursively()
            if (currentDeleted && rollbackDeleted) journalStore?.complete(productId)
        } catch (throwable: Throwable) {
            // On failure, each filled holding slot is moved back, the entry is rewritten and the
            // product is restarted only if it was healthy before.
            restoreAfterUninstallFailure(
                productId = productId,
                paths = paths,
                before = installed,
                movedCurrent = movedCurrent,
                movedRollback = movedRollback,
                wasRunning = wasRunning,
                primary = throwable
            )
            if (filesystemMatchesInstalledState(paths, installed)) {
                journalStore?.complete(productId)
            }
            throw ProductActivationException(
                "Failed to uninstall $productId",
                throwable
            )
        }
    }

    /**
     * Rolls back by swapping precisely two verified directories:
     * rollback -> current, and current -> rollback.
     */
    suspend fun rollback(
        productId: ProductId,
        onProgress: (HubOperationPhase, Int) -> Unit = { _, _ -> },
    ): ProductTransactionResult {
        // The rollback target is taken from the registry entry, not the disk.
        val installedBefore = registry.state().products.singleOrNull { it.productId == productId }
            ?: error("$productId is not installed")
        // A missing rollback version is rejected with IllegalArgumentException before the journal
        // begins.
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
        // The swap uses rollbackPrevious as its temporary slot, so it must be empty.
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
        // The flags track the three-step swap. Example, current 1.1 and rollback 1.0: 1.1 moves to
        // rollbackPrevious (movedCurrent), 1.0 moves to current (movedRollback), then 1.1 moves to
        // rollback (movedTemp).
        var movedCurrent = false
        var movedRollback = false
        var movedTemp = false
        try {
            onProgress(HubOperationPhase.STOPPING, 15)
            runtime.stop(productId)
            onProgress(HubOperationPhase.INSTALLING, 40)
            journalStore?.setPhase(productId, ProductTransactionPhase.MANAGED_ROLLBACK_MOVE_CURRENT)
            moveDirectory(paths.current, paths.rollbackPrevious)
            movedCurrent = true
            journalStore?.setPhase(productId, ProductTransactionPhase.MANAGED_ROLLBACK_MOVE_ROLLBACK)
            moveDirectory(paths.rollback, paths.current)
            movedRollback = true
            journalStore?.setPhase(productId, ProductTransactionPhase.MANAGED_ROLLBACK_MOVE_TEMP)
            moveDirectory(paths.rollbackPrevious, paths.rollback)
            // After the third move the first two flags are cleared, so restore sees exactly one
            // case: a full swap to reverse.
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
            // copy keeps every other field of the entry and only exchanges the two versions, for
            // example 1.1/1.0 becoming 1.0/1.1.
            val installedAfter = installedBefore.copy(
                currentVersion = rollbackVersion,
                rollbackVersion = installedBefore.currentVersion,
            )
            registry.put(installedAfter)
            journalStore?.setPhase(productId, ProductTransactionPhase.COMMITTED)
            // The journal is completed right after COMMITTED, because the third move already
            // emptied rollbackPrevious and nothing is left to delete.
            journalStore?.complete(productId)
            return ProductTransactionResult(productId, rollbackVersion, installedBefore.currentVersion)
        } catch (error: Throwable) {
            // The file swap and runtime are undone before the registry is rewritten to
            // installedBefore.
            restoreAfterRollbackFailure(
                productId = productId,
                paths = paths,
                installedBefore = installedBefore,
                currentMoved = movedCurrent,
                rollbackMoved = movedRollback,
                swapCompleted = movedTemp,
                originalFailure = error,
            )
            restoreRegistryState(
                productId = productId,
                installedBefore = installedBefore,
                originalFailure = error,
            )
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

    // Recovers an interrupted managed transaction: decides whether it was committed, finishes
    // or undoes it on disk, and restores the registry and runtime afterwards.
    internal suspend fun recover(journal: ProductTransactionJournal) {
        // Only the four managed kinds are accepted; the when below handles the same four.
        require(
            journal.kind == ProductTransactionKind.MANAGED_ACTIVATE ||
                journal.kind == ProductTransactionKind.MANAGED_ROLLBACK ||
                journal.kind == ProductTransactionKind.MANAGED_REPAIR ||
                journal.kind == ProductTransactionKind.MANAGED_UNINSTALL
        ) {
            "Unsupported managed recovery kind: ${journal.kind}"
        }
        // Unlike the forward operations, recovery cannot run without a journal store.
        val store = requireNotNull(journalStore) { "Transaction recovery requires a journal store" }
        val paths = layout.paths(journal.productId)
        // A committed transaction is finished forward and never undone.
        if (isCommitted(journal)) {
            finishCommittedRecovery(journal, paths)
            store.complete(journal.productId)
            return
        }
        when (journal.kind) {
            ProductTransactionKind.MANAGED_ACTIVATE -> recoverManagedActivation(journal, paths)
            ProductTransactionKind.MANAGED_ROLLBACK -> recoverManagedRollback(journal, paths)
            ProductTransactionKind.MANAGED_REPAIR -> recoverManagedRepair(journal, paths)
            ProductTransactionKind.MANAGED_UNINSTALL -> recoverManagedUninstall(journal, paths)
            else -> error("Unsupported managed recovery kind")
        }
        // After the disk is restored, the registry is reset. Any error here or in the runtime
        // restart is thrown and leaves the journal open.
        restoreRegistryState(journal.productId, journal.installedBefore)
        restoreRuntimeAfterRecovery(journal.productId, paths, journal.installedBefore)
        store.complete(journal.productId)
    }

    /**
     * Commit can be read from the registry because each operation writes the registry before
     * journaling COMMITTED. Example: an activation journal with targetVersion 1.1 and a registry
     * showing 1.1 counts as committed. A rollback from 1.1/1.0 counts as committed once the
     * registry shows 1.0/1.1.
     */
    private suspend fun isCommitted(journal: ProductTransactionJournal): Boolean {
        if (journal.phase == ProductTransactionPhase.COMMITTED) return true
        val installed = registry.state().products.singleOrNull { product ->
            product.productId == journal.productId
        }
        return when (journal.kind) {
            ProductTransactionKind.MANAGED_ACTIVATE ->
                installed?.currentVersion == journal.targetVersion
            ProductTransactionKind.MANAGED_ROLLBACK -> {
                val before = journal.installedBefore
                installed != null &&
                    before != null &&
                    installed.currentVersion == before.rollbackVersion &&
                    installed.rollbackVersion == before.currentVersion
            }
            // Repair never writes the registry, so only the COMMITTED phase can mark it done.
            ProductTransactionKind.MANAGED_REPAIR -> false
            // For uninstall, a missing entry means registry.remove ran, and that call comes after
            // both moves.
            ProductTransactionKind.MANAGED_UNINSTALL -> installed == null
            else -> false
        }
    }

    private suspend fun finishCommittedRecovery(
        journal: ProductTransactionJournal,
        paths: ProductPaths,
    ) {
        // A committed uninstall must have no live slots left; its holding slots, rollbackPrevious
        // and staging are deleted.
        if (journal.kind == ProductTransactionKind.MANAGED_UNINSTALL) {
            require(!Files.exists(paths.current)) { "Committed uninstall still has a current directory" }
            require(!Files.exists(paths.rollback)) { "Committed uninstall still has a rollback directory" }
            paths.uninstallCurrent.toFile().deleteRecursively()
            paths.uninstallRollback.toFile().deleteRecursively()
            paths.rollbackPrevious.toFile().deleteRecursively()
            paths.staging.toFile().deleteRecursively()
            return
        }
        // For the other kinds, the product in current is started if it is unhealthy and must pass
        // a second check. check throws IllegalStateException and keeps the journal open.
        require(Files.isDirectory(paths.current)) { "Committed product current directory is missing" }
        if (!runtime.isHealthy(journal.productId, paths.current)) {
            runtime.start(journal.productId, paths.current)
            check(runtime.isHealthy(journal.productId, paths.current)) {
                "Committed product failed recovery health check"
            }
        }
        // The moved-aside copy and any staging copy are discarded, since the committed version is
        // already live.
        paths.rollbackPrevious.toFile().deleteRecursively()
        paths.staging.toFile().deleteRecursively()
    }

    private fun recoverManagedActivation(
        journal: ProductTransactionJournal,
        paths: ProductPaths,
    ) {
        // A null installedBefore means a first install, so every slot is wiped back to nothing
        // installed.
        val before = journal.installedBefore
        if (before == null) {
            paths.current.toFile().deleteRecursively()
            paths.rollback.toFile().deleteRecursively()
            paths.rollbackPrevious.toFile().deleteRecursively()
            paths.staging.toFile().deleteRecursively()
            return
        }
        when (journal.phase) {
            // Up to this phase only the old rollback can have moved, so it is returned if it
            // reached rollbackPrevious.
            ProductTransactionPhase.BEGIN,
            ProductTransactionPhase.MANAGED_ACTIVATE_MOVE_OLD_ROLLBACK,
            -> {
                if (Files.exists(paths.rollbackPrevious) && !Files.exists(paths.rollback)) {
                    moveDirectory(paths.rollbackPrevious, paths.rollback)
                }
            }
            // Current may sit in rollback and the old rollback in rollbackPrevious. Each is moved
            // back only if its slot is free, in that order, so rollback is vacated first.
            ProductTransactionPhase.MANAGED_ACTIVATE_MOVE_CURRENT -> {
                if (!Files.exists(paths.current) && Files.exists(paths.rollback)) {
                    moveDirectory(paths.rollback, paths.current)
                }
                if (Files.exists(paths.rollbackPrevious) && !Files.exists(paths.rollback)) {
                    moveDirectory(paths.rollbackPrevious, paths.rollback)
                }
            }
            // From the staging move on, current holds the new release or nothing; it is deleted
            // and both older copies shift back one slot.
            ProductTransactionPhase.MANAGED_ACTIVATE_MOVE_STAGING,
            ProductTransactionPhase.MANAGED_ACTIVATE_START,
            ProductTransactionPhase.MANAGED_ACTIVATE_REGISTRY,
            -> {
                paths.current.toFile().deleteRecursively()
                if (Files.exists(paths.rollback)) moveDirectory(paths.rollback, paths.current)
                if (Files.exists(paths.rollbackPrevious)) {
                    moveDirectory(paths.rollbackPrevious, paths.rollback)
                }
            }
            else -> Unit
        }
        // Staging is discarded in every phase, so an interrupted activation needs a fresh prepared
        // release.
        paths.staging.toFile().deleteRecursively()
        // This check throws IllegalStateException if disk and the earlier registry entry still
        // differ.
        check(filesystemMatchesInstalledState(paths, before)) {
            "Could not restore managed activation filesystem for ${journal.productId}"
        }
    }

    private fun recoverManagedRollback(journal: ProductTransactionJournal, paths: ProductPaths) {
        // requireNotNull throws if the journal has no prior entry, since a rollback always starts
        // from an installed product.
        val before = requireNotNull(journal.installedBefore)
        when (journal.phase) {
            // Only the first move may have happened: the old current comes back from
            // rollbackPrevious if current is empty.
            ProductTransactionPhase.MANAGED_ROLLBACK_MOVE_CURRENT -> {
                if (!Files.exists(paths.current) && Files.exists(paths.rollbackPrevious)) {
                    moveDirectory(paths.rollbackPrevious, paths.current)
                }
            }

            ProductTransactionPhase.MANAGED_ROLLBACK_MOVE_ROLLBACK -> {
                restoreManagedRollbackPartialSwap(paths)
            }

            // If rollbackPrevious is still present, the third move did not finish. Otherwise the
            // full swap is reversed through the same slot.
            ProductTransactionPhase.MANAGED_ROLLBACK_MOVE_TEMP,
            ProductTransactionPhase.MANAGED_ROLLBACK_START,
            ProductTransactionPhase.MANAGED_ROLLBACK_REGISTRY -> {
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
        // Repair recovery never touches the rollback slot, because repair itself only uses
        // current, staging and rollbackPrevious.
        when (journal.phase) {
            // Only the first move may have happened: the parked install returns if current is
            // empty.
            ProductTransactionPhase.MANAGED_REPAIR_MOVE_CURRENT -> {
                if (!Files.exists(paths.current) && Files.exists(paths.rollbackPrevious)) {
                    moveDirectory(paths.rollbackPrevious, paths.current)
                }
            }

            // current holds the repaired copy or nothing, so it is deleted before the parked
            // install returns.
            ProductTransactionPhase.MANAGED_REPAIR_MOVE_STAGING,
            ProductTransactionPhase.MANAGED_REPAIR_START -> {
                paths.current.toFile().deleteRecursively()
                if (Files.exists(paths.rollbackPrevious)) {
                    moveDirectory(paths.rollbackPrevious, paths.current)
                }
            }

            else -> Unit
        }
        paths.staging.toFile().deleteRecursively()
        check(filesystemMatchesInstalledState(paths, before)) {
            "Could not restore managed repair filesystem for ${journal.productId}"
        }
    }

    private fun recoverManagedUninstall(journal: ProductTransactionJournal, paths: ProductPaths) {
        val before = requireNotNull(journal.installedBefore)
        // The phase is not consulted: each holding slot is moved back whenever its live slot is
        // free.
        if (Files.exists(paths.uninstallCurrent) && !Files.exists(paths.current)) {
            moveDirectory(paths.uninstallCurrent, paths.current)
        }
        if (Files.exists(paths.uninstallRollback) && !Files.exists(paths.rollback)) {
            moveDirectory(paths.uninstallRollback, paths.rollback)
        }
        // A holding slot that is still present means its live slot was already occupied, and
        // recovery fails rather than overwrite it.
        check(!Files.exists(paths.uninstallCurrent) &&
            !Files.exists(paths.uninstallRollback)) {
            "Could not restore managed uninstall temporary state for ${journal.productId}"
        }
        check(filesystemMatchesInstalledState(paths, before)) {
            "Could not restore managed uninstall filesystem for ${journal.productId}"
        }
    }

    /**
     * Decides how far the swap got from which slots exist. If current is missing and rollback is
     * present, only the first move ran. If current is present and rollback is missing, the second
     * ran too, and current goes back to rollback before the parked copy returns. Other
     * combinations are left for the caller's check.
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
        // Nothing is started when the product was not installed before.
        if (installedBefore == null) return
        // An already healthy product is left running untouched.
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
        // A null installedBefore means no entry existed, so the entry is removed rather than
        // written. Without an originalFailure, as during recovery, the error is rethrown.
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

    /**
     * Any holding slot still present means a transaction is unsettled. Staging is not checked.
     */
    private fun filesystemMatchesInstalledState(paths: ProductPaths, installed: InstalledProduct?): Boolean {
        if (Files.exists(paths.rollbackPrevious) ||
            Files.exists(paths.uninstallCurrent) ||
            Files.exists(paths.uninstallRollback)
        ) {
            return false
        }
        // Example: an entry with rollbackVersion 1.0 needs both current and rollback to be
        // directories; with no rollback version, rollback must be absent.
        return if (installed == null) {
            !Files.exists(paths.current) && !Files.exists(paths.rollback)
        } else {
            Files.isDirectory(paths.current) &&
                if (installed.rollbackVersion == null) {
                    !Files.exists(paths.rollback)
                } else {
                    Files.isDirectory(paths.rollback)
                }
        }
    }

    // Puts the product back into its state before a failed uninstall; any failure here is
    // recorded as suppressed on the original one.
    private suspend fun restoreAfterUninstallFailure(
        productId: ProductId,
        paths: ProductPaths,
        before: InstalledProduct,
        movedCurrent: Boolean,
        movedRollback: Boolean,
        wasRunning: Boolean,
        primary: Throwable
    ) {
        // All steps share one runCatching, so the first error skips the rest. Each move happens
        // only if this run made it and the live slot is still free.
        runCatching {
            if (movedCurrent && Files.exists(paths.uninstallCurrent) && !Files.exists(paths.current)) {
                moveDirectory(paths.uninstallCurrent, paths.current)
            }
            if (movedRollback && Files.exists(paths.uninstallRollback) && !Files.exists(paths.rollback)) {
                moveDirectory(paths.uninstallRollback, paths.rollback)
            }
            // The entry is rewritten even if registry.remove never ran, which leaves it unchanged.
            registry.put(before)
            if (wasRunning) {
                runtime.start(productId, paths.current)
                check(runtime.isHealthy(productId, paths.current)) { "Restored product failed health check" }
            }
        }.onFailure(primary::addSuppressed)
    }

    // Puts the previous version back in place after a failed repair; any failure here is
    // recorded as suppressed on the original one.
    private suspend fun restoreAfterRepairFailure(
        productId: ProductId,
        paths: ProductPaths,
        movedCurrent: Boolean,
        activatedCurrent: Boolean,
        primary: Throwable
    ) {
        // Stop is caught separately, so a failed stop does not prevent the files from being
        // restored.
        runCatching { runtime.stop(productId) }.onFailure(primary::addSuppressed)
        runCatching {
            // When activatedCurrent is set, current holds the repaired copy, which must go before
            // the parked install can return.
            if (activatedCurrent && Files.exists(paths.current)) paths.current.toFile().deleteRecursively()
            if (movedCurrent && Files.exists(paths.rollbackPrevious)) moveDirectory(paths.rollbackPrevious, paths.current)
            // Whatever ends up in current is restarted, including when no move happened at all.
            if (Files.isDirectory(paths.current)) {
                runtime.start(productId, paths.current)
                check(runtime.isHealthy(productId, paths.current)) { "Restored product failed health check" }
            }
        }.onFailure(primary::addSuppressed)
    }

    /**
     * Puts the previously installed version back in place after a rollback failed part way.
     * Every failure along the way is attached to [originalFailure] as a suppressed exception.
     */
    private suspend fun restoreAfterRollbackFailure(
        productId: ProductId,
        paths: ProductPaths,
        installedBefore: InstalledProduct,
        currentMoved: Boolean,
        rollbackMoved: Boolean,
        swapCompleted: Boolean,
        originalFailure: Throwable
    ) {
        // Stop, file restore and registry write each have their own runCatching, so one failure
        // does not skip the others.
        runCatching { runtime.stop(productId) }
            .onFailure { originalFailure.addSuppressed(it) }

        runCatching {
            // swapCompleted reverses all three moves. rollbackMoved means current holds the old
            // rollback and rollbackPrevious holds the old current. currentMoved alone means only
            // the old current is parked.
            if (swapCompleted) {
                moveDirectory(paths.current, paths.rollbackPrevious)
                moveDirectory(paths.rollback, paths.current)
                moveDirectory(paths.rollbackPrevious, paths.rollback)
            } else if (rollbackMoved) {
                moveDirectory(paths.current, paths.rollback)
                moveDirectory(paths.rollbackPrevious, paths.current)
            } else if (currentMoved) {
                moveDirectory(paths.rollbackPrevious, paths.current)
            }

            // The product is restarted from current in every case, even when nothing was moved.
            runtime.start(productId, paths.current)
            check(runtime.isHealthy(productId, paths.current)) {
                "Restored product version failed health check"
            }
        }.onFailure {
            originalFailure.addSuppressed(it)
        }

        runCatching {
            registry.put(installedBefore)
        }.onFailure {
            originalFailure.addSuppressed(it)
        }
    }

    private suspend fun rollbackFailedActivation(
        productId: ProductId,
        paths: ProductPaths,
        installedBefore: InstalledProduct?,
        originalFailure: Throwable
    ) {
        // The new release may have been started, so it is stopped before its directory is touched.
        runCatching {
            runtime.stop(productId)
        }.onFailure(originalFailure::addSuppressed)
        // Order matters: current is emptied before rollback moves into it, and rollback is vacated
        // before rollbackPrevious takes its place, because moveDirectory refuses an existing
        // target. An installed current that was never moved to rollback is kept.
        runCatching {
            // Example: installed 1.0 with rollback 0.9, failing after staging moved. current (1.1)
            // is deleted, 1.0 returns to current, 0.9 returns to rollback, and 1.0 is started. If
            // the failure came after only the old rollback moved, current (1.0) stays and 0.9
            // returns.
            if (installedBefore == null || paths.rollback.exists()) {
                paths.current.toFile().deleteRecursively()
            }
            if (paths.rollback.exists()) {
                moveDirectory(paths.rollback, paths.current)
            }
            if (paths.rollbackPrevious.exists()) {
                moveDirectory(paths.rollbackPrevious, paths.rollback)
            }
            // runCatching is inline, so this return leaves the whole function: on a first install
            // nothing is started and the health check below is skipped.
            if (installedBefore == null) {
                return
            }

            runtime.start(productId, paths.current)
        }.onFailure(originalFailure::addSuppressed).onSuccess {
            // The health check runs only when the restore block finished without throwing.
            runCatching {
                if (!runtime.isHealthy(productId, paths.current)) {
                    error("Restored previous version failed health check")
                }
            }.onFailure(originalFailure::addSuppressed)
        }
    }

    private fun validateFilesystemBeforeActivation(
        paths: ProductPaths,
        installedBefore: InstalledProduct?
    ) {
        // The registry entry decides which shape the disk must have: current exists exactly when a
        // product is installed.
        if (installedBefore == null) {
            require(!paths.current.exists()) {
                "Registry says product is not installed but current directory exists"
            }
        } else {
            require(paths.current.isDirectory()) {
                "Registry says product is installed but current directory is missing"
            }
        }

        // A missing entry falls into this branch too, so a first install must have no rollback
        // directory.
        if (installedBefore?.rollbackVersion == null) {
            require(!paths.rollback.exists()) {
                "Registry has no rollback version but rollback directory exists"
            }
        } else {
            require(paths.rollback.isDirectory()) {
                "Registry has a rollback version but rollback directory is missing"
            }
        }
    }

    /**
     * Renames one directory slot; the source must exist and the target must not, so a move never
     * merges into or overwrites a slot.
     */
    private fun moveDirectory(source: Path, target: Path) {
        require(source.exists()) {
            "Source directory is missing: $source"
        }
        require(!target.exists()) {
            "Target directory already exists: $target"
        }
        // The parent is created so a slot whose parent directory does not exist yet can still be a
        // target.
        Files.createDirectories(target.parent)
        val isWindows = isWindows()
        // On Windows the move is retried up to 30 times, 100 ms apart.
        val attempts = if (isWindows) 30 else 1
        repeat(attempts) { attempt ->
            try {
                try {
                    // An atomic rename is tried first; only when the filesystem reports atomic
                    // moves as unsupported does it fall back to a plain move.
                    Files.move(source, target, StandardCopyOption.ATOMIC_MOVE)
                } catch (_: AtomicMoveNotSupportedException) {
                    Files.move(source, target)
                }
                return
            } catch (failure: FileSystemException) {
                // The move counts as done if the directory already ended up at the target.
                if (!source.exists() && target.exists()) {
                    return
                }
                // Only FileSystemException is retried; on other platforms, or after the last
                // attempt, the first such failure is rethrown.
                if (!isWindows || attempt + 1 >= attempts) {
                    throw failure
                }
                // Thread.sleep blocks the calling thread for the pause, since this function is not
                // suspending.
                Thread.sleep(100L)
            }
        }
        error("Could not move product directory: $source -> $target")
    }
}
