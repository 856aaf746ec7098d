package am.easysale.hub.service

import am.easysale.hub.core.InstallationOrigin
import am.easysale.hub.core.MacOsTrustedApplicationSpec
import java.nio.file.Files
import java.nio.file.Path

class MacOsExternalApplicationTransaction(
    private val registry: InstallationRegistry,
    private val fileOperations: MacOsBundleFileOperations,
    private val runtime: MacOsApplicationRuntime,
) : ExternalProductTransaction,
    ExternalProductRollbackExecutor,
    ExternalProductRepairExecutor,
    ExternalProductUninstallExecutor {

    /**
     * Decides commitment from the journal phase, or else from registry state that the
     * transaction's own steps would produce.
     */
    private suspend fun isExternalCommitted(
        journal: ProductTransactionJournal,
    ): Boolean {
        if (journal.phase == ProductTransactionPhase.COMMITTED) {
            return true
        }

        val registryState = registry.state()
        // Both no match and more than one entry with this id give null.
        val installed = registryState.products.singleOrNull { item ->
            item.productId == journal.productId
        }

        return when (journal.kind) {
            ProductTransactionKind.EXTERNAL_ACTIVATE -> {
                installed != null &&
                        installed.installationOrigin == InstallationOrigin.EXTERNAL &&
                        installed.currentVersion == journal.targetVersion
            }

            ProductTransactionKind.EXTERNAL_REPAIR -> {
                // A repair is never treated as committed from registry state.
                false
            }

            ProductTransactionKind.EXTERNAL_UNINSTALL -> {
                installed == null
            }

            ProductTransactionKind.EXTERNAL_ROLLBACK -> {
                val before = journal.installedBefore

                // A rollback counts as done when the versions are swapped. For example, before
                // current 2 and rollback 1, after current 1 and rollback 2.
                installed != null &&
                        before != null &&
                        installed.currentVersion == before.rollbackVersion &&
                        installed.rollbackVersion == before.currentVersion
            }

            else -> false
        }
    }

    /**
     * Recovery runs only after the uninstall is known to be committed.
     */
    private fun finishCommittedExternalUninstallRecovery(
        journal: ProductTransactionJournal,
        applicationPath: Path,
        oldTemporary: Path,
        paths: ProductPaths,
    ) {
        // These checks run first, so the leftover copies are deleted only once the bundle and
        // rollback are really gone.
        require(!Files.exists(applicationPath)) {
            "Committed external uninstall still has an application bundle"
        }
        require(!Files.exists(paths.rollback)) {
            "Committed external uninstall still has rollback storage"
        }

        fileOperations.deleteBundle(applicationPath = oldTemporary)
        fileOperations.deleteBundle(applicationPath = paths.uninstallRollback)

        // Uninstall must not leave the staging directory behind.
        fileOperations.deleteBundle(applicationPath = paths.staging)
        fileOperations.deleteBundle(applicationPath = paths.rollbackPrevious)
    }

    private fun recoverExternalUninstall(
        journal: ProductTransactionJournal,
        applicationPath: Path,
        oldTemporary: Path,
        paths: ProductPaths,
    ) {
        val before = requireNotNull(journal.installedBefore)
        val existedBefore = requireNotNull(journal.activeContentExistedBefore)

        // Moves back only when the target is free, so a rerun after a partial restore does not
        // overwrite a restored bundle.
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

        // The outcome is checked against the journal's record of the state before the uninstall,
        // not against what the moves happened to do.
        if (existedBefore) {
            require(Files.isDirectory(applicationPath)) {
                "Could not restore external application after interrupted uninstall"
            }
        } else {
            require(!Files.exists(applicationPath)) {
                "External application appeared while recovering uninstall"
            }
        }

        // Rollback storage must exist exactly when a rollback version was recorded before.
        if (before.rollbackVersion == null) {
            require(!Files.exists(paths.rollback)) {
                "Could not restore empty external rollback state"
            }
        } else {
            require(Files.isDirectory(paths.rollback)) {
                "Could not restore external rollback storage"
            }
        }

        // Both aside copies must have been moved back by now.
        require(!Files.exists(oldTemporary))
        require(!Files.exists(paths.uninstallRollback))
    }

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

        fileOperations.deleteBundle(newTemporary)
        fileOperations.deleteBundle(oldTemporary)

        fileOperations.deleteBundle(
            applicationPath = paths.rollbackPrevious,
        )

        // Staging is removed only for activate and repair. Other kinds leave it as it is.
        when (journal.kind) {
            ProductTransactionKind.EXTERNAL_ACTIVATE,
            ProductTransactionKind.EXTERNAL_REPAIR -> {
                fileOperations.deleteBundle(paths.staging)
            }

            else -> Unit
        }
    }

    private suspend fun recoverExternalActivation(
        journal: ProductTransactionJournal,
        spec: MacOsTrustedApplicationSpec,
        applicationPath: Path,
        newTemporary: Path,
        oldTemporary: Path,
        paths: ProductPaths,
    ) {
        // The old copy still aside means activation did not complete, so the old bundle is put
        // back.
        if (Files.exists(oldTemporary)) {
            // A failed stop must not block restoring the old bundle.
            runCatching {
                runtime.stop(
                    spec = spec,
                    applicationPath = applicationPath,
                )
            }

            // Whatever sits at the application path is cleared so the old bundle can move into it.
            if (Files.exists(applicationPath)) {
                fileOperations.deleteBundle(
                    applicationPath = applicationPath,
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

        // With an earlier rollback version, any saved previous rollback is put back over the
        // current rollback storage.
        if (before?.rollbackVersion != null) {
            if (Files.exists(paths.rollbackPrevious)) {
                fileOperations.deleteBundle(
                    applicationPath = paths.rollback,
                )

                fileOperations.moveBundle(
                    source = paths.rollbackPrevious,
                    target = paths.rollback,
                )
            }
        } else {
            val beforeRollbackReplaceStarted = setOf(
                ProductTransactionPhase.EXTERNAL_ACTIVATE_PREPARE_ROLLBACK,
                ProductTransactionPhase.EXTERNAL_ACTIVATE_MOVE_CURRENT,
                ProductTransactionPhase.EXTERNAL_ACTIVATE_MOVE_NEW,
                ProductTransactionPhase.EXTERNAL_ACTIVATE_START,
                ProductTransactionPhase.EXTERNAL_ACTIVATE_REGISTRY,
            )

            // With no earlier rollback version, rollback content seen in these phases is removed.
            if (journal.phase in beforeRollbackReplaceStarted) {
                fileOperations.deleteBundle(
                    applicationPath = paths.rollback,
                )

                fileOperations.deleteBundle(
                    applicationPath = paths.rollbackPrevious,
                )
            }
        }

        fileOperations.deleteBundle(
            applicationPath = paths.staging,
        )

        // Recovery fails unless an application bundle is left in place.
        require(Files.isDirectory(applicationPath)) {
            "Could not restore external application"
        }
    }
}
