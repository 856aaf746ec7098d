package am.easysale.hub.service

import am.easysale.hub.core.InstalledProduct
import am.easysale.hub.core.MacOsTrustedApplicationSpec
import java.nio.file.Files
import java.nio.file.Path

class MacOsExternalApplicationTransaction(
    private val fileOperations: MacOsBundleFileOperations,
    private val runtime: MacOsApplicationRuntime,
) : ExternalProductTransaction,
    ExternalProductRollbackExecutor,
    ExternalProductRepairExecutor,
    ExternalProductUninstallExecutor {
    private suspend fun recoverExternalRepair(
        journal: ProductTransactionJournal,
        spec: MacOsTrustedApplicationSpec,
        applicationPath: Path,
        newTemporary: Path,
        oldTemporary: Path,
        paths: ProductPaths,
    ) {
        val existedBefore = requireNotNull(journal.activeContentExistedBefore)
        // Stop failures are ignored so that recovery still runs when the application is not
        // running.
        runCatching { runtime.stop(spec, applicationPath) }
        when {
            // Put the moved-aside bundle back. If there is no old temporary, the original never
            // left applicationPath and is kept.
            existedBefore && Files.exists(oldTemporary) -> {
                if (Files.exists(applicationPath)) {
                    fileOperations.deleteBundle(applicationPath)
                }
                fileOperations.moveBundle(oldTemporary, applicationPath)
            }

            // Nothing was installed before the repair, so anything at the path is repair output
            // and is removed.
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
        when {
            // These two phases may have touched the rollback storage, so it is reconciled before
            // the application is restored; earlier phases only leave a stray rollbackPrevious
            // behind.
            replacementMayHaveStarted -> {
                runCatching { runtime.stop(spec, applicationPath) }
                when {
                    // Both exist, so the new rollback bundle was written and the previous copy is
                    // no longer needed.
                    Files.exists(paths.rollbackPrevious) && Files.exists(paths.rollback) -> {
                        fileOperations.deleteBundle(paths.rollbackPrevious)
                    }

                    // The rollback directory is gone, so it is rebuilt from the current
                    // application before the previous copy is dropped.
                    Files.exists(paths.rollbackPrevious) -> {
                        fileOperations.copyBundle(applicationPath, paths.rollback)
                        fileOperations.deleteBundle(paths.rollbackPrevious)
                    }

                    // Only the rollback bundle exists, so it is replaced by a directory holding a
                    // copy of the current application under its own file name, built in
                    // rollbackPrevious first.
                    Files.exists(paths.rollback) -> {
                        val recoveryDirectory = paths.rollbackPrevious
                        val recoveryApplication = recoveryDirectory.resolve(applicationPath.fileName)
                        fileOperations.copyBundle(applicationPath, recoveryApplication)
                        fileOperations.deleteBundle(paths.rollback)
                        fileOperations.moveBundle(recoveryDirectory, paths.rollback)
                    }
                }
            }

            Files.exists(paths.rollbackPrevious) -> {
                fileOperations.deleteBundle(paths.rollbackPrevious)
            }
        }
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

    private suspend fun ensureExternalHealthy(
        spec: MacOsTrustedApplicationSpec,
        applicationPath: Path,
    ) {
        // A healthy application is not started a second time.
        if (runtime.isHealthy(spec, applicationPath)) return
        runtime.start(spec, applicationPath)
        check(waitUntilHealthy(spec, applicationPath)) {
            "Restored external application failed health check"
        }
    }

    private fun externalRollbackStorageMatches(
        installedBefore: InstalledProduct?,
        paths: ProductPaths,
        applicationPath: Path,
    ): Boolean {
        // A leftover rollbackPrevious means an interrupted swap, so the storage never matches.
        if (Files.exists(paths.rollbackPrevious)) return false
        return if (installedBefore?.rollbackVersion == null) {
            !Files.exists(paths.rollback)
        } else {
            Files.isDirectory(paths.rollback.resolve(applicationPath.fileName))
        }
    }
}
