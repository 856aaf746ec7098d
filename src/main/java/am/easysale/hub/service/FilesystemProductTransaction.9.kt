package am.easysale.hub.service

import am.easysale.hub.core.InstalledProduct
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.exists
import kotlin.io.path.isDirectory

class FilesystemProductTransaction(
    private val layout: ProductWorkspaceLayout,
    private val externalResources: ProductExternalResourceRegistry,
    private val health: ProductHealthChecker,
    private val retention: ProductRetentionPolicy,
    private val operations: ProductOperationJournal,
    private val runtime: ProductRuntimeController,
    private val nowMillis: () -> Long
) {
    private suspend fun rollbackFailedActivation(
        productId: String,
        paths: ProductPaths,
        installedBefore: InstalledProduct?,
        originalFailure: Throwable
    ) {
        // Failures here and below are attached to originalFailure as suppressed, so the original
        // cause is never replaced.
        runCatching {
            runtime.stop(productId)
        }.onFailure(originalFailure::addSuppressed)
        // Order matters: current is emptied before rollback moves into it, and rollback is vacated
        // before rollbackPrevious takes its place, because moveDirectory refuses an existing
        // target.
        runCatching {
            paths.current.toFile().deleteRecursively()
            if (paths.rollback.exists()) {
                moveDirectory(paths.rollback, paths.current)
            }
            if (paths.rollbackPrevious.exists()) {
                moveDirectory(paths.rollbackPrevious, paths.rollback)
            }
            if (installedBefore == null) {
                // This return leaves rollbackFailedActivation itself, so a failed first install
                // starts nothing and skips the health check below.
                return
            }

            runtime.start(productId, paths.current)
        }.onFailure(originalFailure::addSuppressed).onSuccess {
            runCatching {
                if (!runtime.isHealthy(productId, paths.current)) {
                    error("Restored previous version failed health check")
                }
            }.onFailure(originalFailure::addSuppressed)
        }
    }

    /**
     * Checks that the registry and the disk agree before anything is moved.
     */
    private fun validateFilesystemBeforeActivation(
        paths: ProductPaths,
        installedBefore: InstalledProduct?
    ) {
        if (installedBefore == null) {
            require(!paths.current.exists()) {
                "Registry says product is not installed but current directory exists"
            }
        } else {
            require(paths.current.isDirectory()) {
                "Registry says product is installed but current directory is missing"
            }
        }

        // A null installedBefore also counts as having no rollback version.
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

    private fun moveDirectory(source: Path, target: Path) {
        require(source.exists()) {
            "Source directory is missing: $source"
        }
        require(!target.exists()) {
            "Target directory already exists: $target"
        }
        Files.createDirectories(target.parent)
        val isWindows = System.getProperty("os.name").orEmpty()
            .contains("windows", ignoreCase = true)
        // On Windows the move is retried up to 30 times, 100 ms apart.
        val attempts = if (isWindows) 30 else 1
        repeat(attempts) { attempt ->
            try {
                try {
                    Files.move(source, target, StandardCopyOption.ATOMIC_MOVE)
                } catch (e: AtomicMoveNotSupportedException) {
                    Files.move(source, target)
                }
                return
            } catch (failure: FileSystemException) {
                // The move counts as done if the directory already ended up at the target.
                if (!source.exists() && target.exists()) {
                    return
                }
                if (!isWindows || attempt + 1 >= attempts) {
                    throw failure
                }
                Thread.sleep(100L)
            }
        }
        error("Could not move product directory: $source -> $target")
    }
}
