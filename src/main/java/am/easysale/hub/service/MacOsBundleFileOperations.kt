/*
 * Declares how whole application bundles are copied, moved and deleted. Copying is left to
 * implementers, while moving and deleting have default bodies built on java.nio.
 */
package am.easysale.hub.service

import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

interface MacOsBundleFileOperations {
    fun copyBundle(
        source: Path,
        target: Path,
    )

    fun moveBundle(
        source: Path,
        target: Path,
    ) {
        require(Files.exists(source)) { "Source bundle is missing: $source" }
        // Moves never overwrite, so callers must clear or park the target first.
        require(!Files.exists(target)) { "Target already exists: $target" }
        Files.createDirectories(target.parent)
        try {
            // A file system that cannot rename atomically gets a plain, non-atomic move instead.
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(source, target)
        }
    }

    fun deleteBundle(path: Path) {
        // A missing path is accepted, so callers may delete paths that might not exist.
        path.toFile().deleteRecursively()
    }
}
