package am.easysale.hub.service

import am.easysale.hub.core.InstalledProduct
import java.nio.file.Files

class FilesystemProductTransaction(
    private val registry: InstallationRegistry,
    private val runtime: ProductRuntimeController
) {
    // Puts the product back into its state before a failed uninstall; any failure here is
    // recorded as suppressed on the original one.
    private suspend fun restoreAfterUninstallFailure(
        productId: String,
        layout: ProductPaths,
        before: am.easysale.hub.core.InstalledProduct,
        movedCurrent: Boolean,
        movedRollback: Boolean,
        wasRunning: Boolean,
        primary: Throwable
    ) {
        runCatching {
            // Moves back only when this uninstall moved it and nothing has since taken the current
            // path, so nothing there is overwritten.
            if (movedCurrent && Files.exists(layout.uninstallCurrent) && !Files.exists(layout.current)) {
                moveDirectory(layout.uninstallCurrent, layout.current)
            }
            if (movedRollback && Files.exists(layout.uninstallRollback) && !Files.exists(layout.rollback)) {
                moveDirectory(layout.uninstallRollback, layout.rollback)
            }
            registry.put(before)
            if (wasRunning) {
                runtime.start(productId, layout.current)
                check(runtime.isHealthy(productId, layout.current)) { "Restored product failed health check" }
            }
        }.onFailure(primary::addSuppressed)
    }

    // Puts the previous version back in place after a failed repair; any failure here is
    // recorded as suppressed on the original one.
    private suspend fun restoreAfterRepairFailure(
        productId: String,
        layout: ProductPaths,
        movedCurrent: Boolean,
        activatedCurrent: Boolean,
        primary: Throwable
    ) {
        // Stopping runs in its own runCatching so a failed stop still lets the previous version be
        // moved back and started.
        runCatching { runtime.stop(productId) }.onFailure(primary::addSuppressed)
        runCatching {
            // The newly activated copy is removed first so the previous version can be moved into
            // the freed current path.
            if (activatedCurrent && Files.exists(layout.current)) layout.current.toFile().deleteRecursively()
            if (movedCurrent && Files.exists(layout.rollbackPrevious)) moveDirectory(layout.rollbackPrevious, layout.current)
            // Restarts only if a current directory exists after the restore.
            if (Files.isDirectory(layout.current)) {
                runtime.start(productId, layout.current)
                check(runtime.isHealthy(productId, layout.current)) { "Restored product failed health check" }
            }
        }.onFailure(primary::addSuppressed)
    }
}
