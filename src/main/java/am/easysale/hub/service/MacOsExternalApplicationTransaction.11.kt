package am.easysale.hub.service

import am.easysale.hub.core.InstalledProduct
import am.easysale.hub.core.MacOsTrustedApplicationSpec
import java.nio.file.Files
import java.nio.file.Path

class MacOsExternalApplicationTransaction(
    private val runtime: MacOsApplicationRuntime,
    private val fileOperations: MacOsBundleFileOperations
) : ExternalProductTransaction, ExternalProductRollbackExecutor, ExternalProductRepairExecutor,
    ExternalProductUninstallExecutor {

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
        // A rollback directory is expected only when the installed product recorded a rollback
        // version.
        val rollbackMatches = if (installed.rollbackVersion == null) {
            !Files.exists(paths.rollback)
        } else {
            Files.isDirectory(paths.rollback)
        }
        // Any leftover old bundle or uninstall rollback means the restore is incomplete.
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
        // Each step has its own try so one failure never skips the later restore steps. Causes are
        // added as suppressed so primaryFailure stays the error thrown.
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
        // The candidate is stopped and deleted first so the old bundle can move back to the same
        // path. The move runs only if this run moved the old bundle aside and it still exists.
        if (applicationWasPresent && currentMovedAside && Files.exists(oldApplicationPath)) {
            try {
                fileOperations.moveBundle(oldApplicationPath, applicationPath)
            } catch (cause: Throwable) {
                primaryFailure.addSuppressed(cause)
            }
        }
        if (applicationWasPresent && Files.isDirectory(applicationPath)) {
            try {
                // An application that is already healthy is not restarted.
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

}
