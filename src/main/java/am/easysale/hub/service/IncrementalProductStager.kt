/*
 * Builds a fresh staging directory for a product release by rebuilding each component's files from
 * its manifest. Files that are byte-identical in the current install are copied from there, and
 * the rest are fetched by SHA-256 from the blob provider. prepare checks the manifest set against
 * the release, clears staging and walks the components in release order while reporting cumulative
 * byte progress. reconstructComponent creates directories, then files, then symlinks, applies
 * directory modes deepest-first and re-verifies the tree. Every manifest path passes through
 * resolveSafe so it stays under its root.
 */
package am.easysale.hub.service

import am.easysale.hub.core.ComponentFileManifest
import am.easysale.hub.core.FileManifestEntry
import am.easysale.hub.core.FileManifestEntryType
import am.easysale.hub.core.ProductRelease
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFileAttributeView
import java.nio.file.attribute.PosixFilePermission
import java.security.MessageDigest
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.fileSize
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink

class IncrementalProductStager(
    private val layout: ProductLayout,
    private val blobs: ContentBlobProvider
) {
    /**
     * Progress counts only FILE entry bytes. For example, with components of 100 and 50 file bytes
     * it reports 0/150, then 100+k/150 while the second component runs, and ends at 150/150.
     */
    suspend fun prepare(
        release: ProductRelease,
        manifestsByComponent: Map<String, ComponentFileManifest>,
        onProgress: (processedBytes: Long, totalBytes: Long) -> Unit = { _, _ -> }
    ): PreparedProductRelease {
        val expectedIds = release.components.map { it.id }.toSet()
        // The manifest keys must equal the component ids exactly, so a missing or extra manifest
        // fails before anything on disk is touched.
        require(manifestsByComponent.keys == expectedIds) {
            "File manifest set does not match release components"
        }

        val paths = layout.paths(release.productId)
        // Staging does not proceed while rollbackPrevious exists.
        require(!paths.rollbackPrevious.exists()) {
            "Previous interrupted rollback state requires recovery before staging"
        }

        // Leftover staging from an earlier attempt is removed, so reconstruction starts from an
        // empty directory.
        paths.staging.toFile().deleteRecursively()
        paths.staging.createDirectories()
        // A FILE entry without sizeBytes throws here, before the try block, so the cleanup below
        // does not run for it.
        val totalFileBytes = manifestsByComponent.values
            .flatMap { it.entries }
            .filter { it.type == FileManifestEntryType.FILE }
            .sumOf { requireNotNull(it.sizeBytes) }
        var completedFileBytes = 0L
        onProgress(0L, totalFileBytes)

        try {
            release.components.forEach { component ->
                val manifest = manifestsByComponent.getValue(component.id)
                // Each manifest must name this release's product, version and component, so a
                // manifest for another release cannot be staged under this one.
                require(manifest.productId == release.productId) {
                    "File manifest product does not match release"
                }
                require(manifest.productVersion == release.version) {
                    "File manifest version does not match release"
                }
                require(manifest.componentId == component.id) {
                    "File manifest component does not match release"
                }

                // Requiring the parent to be staging itself rejects ids such as "../x", "." or
                // "a/b", which would land outside or nested below the staging directory.
                val componentRoot = paths.staging.resolve(component.id).normalize()
                require(componentRoot.parent == paths.staging) {
                    "Component staging path escaped product staging directory"
                }
                componentRoot.createDirectories()

                val currentRoot = paths.current.resolve(component.id).normalize()
                val componentFileBytes = manifest.entries
                    .filter { it.type == FileManifestEntryType.FILE }
                    .sumOf { requireNotNull(it.sizeBytes) }
                // completedFileBytes is read each time the callback runs and is only increased
                // after the component finishes, which turns per-component counts into overall
                // progress.
                reconstructComponent(
                    manifest = manifest,
                    currentRoot = currentRoot,
                    stagingRoot = componentRoot,
                    onProgress = { componentProcessedBytes ->
                        onProgress(completedFileBytes + componentProcessedBytes, totalFileBytes)
                    }
                )
                completedFileBytes += componentFileBytes
                onProgress(completedFileBytes, totalFileBytes)
            }
        } catch (error: Throwable) {
            paths.staging.toFile().deleteRecursively()
            throw error
        }

        return PreparedProductRelease(
            release = release,
            stagingDirectory = paths.staging
        )
    }

    /**
     * Directory modes are applied only after all files and links exist, deepest first, so a parent
     * made read-only does not block writes into its children.
     */
    private suspend fun reconstructComponent(
        manifest: ComponentFileManifest,
        currentRoot: Path,
        stagingRoot: Path,
        onProgress: (processedBytes: Long) -> Unit
    ) {
        manifest.entries
            .filter { it.type == FileManifestEntryType.DIRECTORY }
            .sortedBy { it.path.pathDepth() }
            .forEach { entry ->
                resolveSafe(stagingRoot, entry.path).createDirectories()
            }

        var processedFileBytes = 0L
        manifest.entries
            .filter { it.type == FileManifestEntryType.FILE }
            .forEach { entry ->
                val destination = resolveSafe(stagingRoot, entry.path)
                // parent is never null here because resolveSafe rejects a path equal to the root.
                destination.parent.createDirectories()

                val current = resolveSafe(currentRoot, entry.path)
                val size = requireNotNull(entry.sizeBytes)
                // An unchanged current file is copied instead of fetched. Otherwise the blob is
                // materialized, and its download progress is offset by the bytes of earlier files
                // in this component.
                val source = if (isReusableCurrentFile(currentRoot, current, entry)) {
                    current
                } else {
                    blobs.materialize(
                        sha256 = requireNotNull(entry.sha256),
                        sizeBytes = size,
                        onProgress = { downloadedBytes, _ ->
                            onProgress(processedFileBytes + downloadedBytes)
                        }
                    )
                }
                // After copying and setting the mode, the destination is hashed again, so content
                // that differs from the manifest fails the component.
                Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING)
                destination.applyPosixMode(entry.mode)
                require(verifyFile(destination, entry)) {
                    "Reconstructed file does not match file manifest: ${entry.path}"
                }
                // Progress advances by the manifest size, so a reused file moves progress by its
                // full size at once.
                processedFileBytes += size
                onProgress(processedFileBytes)
            }

        manifest.entries
            .filter { it.type == FileManifestEntryType.SYMLINK }
            .forEach { entry ->
                val destination = resolveSafe(stagingRoot, entry.path)
                destination.parent.createDirectories()
                // The link stores the target text exactly as given, which verifyManifest later
                // compares as a string. Only the normalized resolution against the link's
                // directory is checked: bin/tool -> ../lib/tool passes, while ../../x fails.
                val target = Path.of(requireNotNull(entry.symlinkTarget))
                val resolvedTarget = destination.parent.resolve(target).normalize()
                require(resolvedTarget.startsWith(stagingRoot)) {
                    "Symlink target escaped component staging directory"
                }
                Files.createSymbolicLink(destination, target)
            }

        manifest.entries
            .filter { it.type == FileManifestEntryType.DIRECTORY }
            .sortedByDescending { it.path.pathDepth() }
            .forEach { entry ->
                resolveSafe(stagingRoot, entry.path).applyPosixMode(entry.mode)
            }

        // This final pass hashes every file again, after all modes are set.
        verifyManifest(stagingRoot, manifest)
    }

    /**
     * Reuse requires a real current component root, a regular file that is not a link, no
     * symlinked directory between the root and the file, and a matching size and SHA-256.
     */
    private fun isReusableCurrentFile(
        currentRoot: Path,
        file: Path,
        entry: FileManifestEntry
    ): Boolean {
        if (!currentRoot.isDirectory(LinkOption.NOFOLLOW_LINKS)) return false
        if (!file.isRegularFile(LinkOption.NOFOLLOW_LINKS)) return false
        if (!hasNoSymlinkAncestor(currentRoot, file.parent)) return false
        return verifyFile(file, entry)
    }

    /**
     * Walks upward from parent to root, rejecting any symlink on the way. A parent outside root,
     * or running out of parents before reaching root, also counts as unsafe.
     */
    private fun hasNoSymlinkAncestor(root: Path, parent: Path): Boolean {
        if (!parent.startsWith(root)) return false
        var cursor: Path = parent
        while (cursor != root) {
            if (cursor.isSymbolicLink()) return false
            cursor = cursor.parent ?: return false
        }
        return !root.isSymbolicLink()
    }

    private fun verifyManifest(stagingRoot: Path, manifest: ComponentFileManifest) {
        manifest.entries.forEach { entry ->
            val path = resolveSafe(stagingRoot, entry.path)
            when (entry.type) {
                FileManifestEntryType.FILE -> require(verifyFile(path, entry)) {
                    "Staged file verification failed: ${entry.path}"
                }
                FileManifestEntryType.DIRECTORY -> require(path.isDirectory(LinkOption.NOFOLLOW_LINKS)) {
                    "Staged directory is missing: ${entry.path}"
                }
                FileManifestEntryType.SYMLINK -> {
                    require(path.isSymbolicLink()) {
                        "Staged symlink is missing: ${entry.path}"
                    }
                    require(Files.readSymbolicLink(path).toString() == entry.symlinkTarget) {
                        "Staged symlink target does not match manifest: ${entry.path}"
                    }
                }
            }
        }
    }

    /**
     * The size check comes first so a file of the wrong length is never hashed. A null sizeBytes
     * or sha256 in the entry makes this return false.
     */
    private fun verifyFile(file: Path, entry: FileManifestEntry): Boolean {
        if (!file.isRegularFile(LinkOption.NOFOLLOW_LINKS)) return false
        if (file.fileSize() != entry.sizeBytes) return false
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // The digest is rendered as lower-case hex and compared ignoring case, so an upper-case
        // manifest hash still matches.
        val actual = digest.digest().joinToString("") { byte -> "%02x".format(byte) }
        return actual.equals(entry.sha256, ignoreCase = true)
    }

    /**
     * Returns an absolute, normalized path. "a/../.." or "/etc" fail because they leave the root,
     * and "" or "." fail because they equal the root.
     */
    private fun resolveSafe(root: Path, relativePath: String): Path {
        val normalizedRoot = root.toAbsolutePath().normalize()
        val destination = normalizedRoot.resolve(relativePath).normalize()
        require(destination.startsWith(normalizedRoot) && destination != normalizedRoot) {
            "Manifest path escaped component root"
        }
        return destination
    }

    /**
     * A null mode leaves the permissions the filesystem gave, and a filesystem without a POSIX
     * view skips the mode.
     */
    private fun Path.applyPosixMode(mode: Int?) {
        if (mode == null) return
        val view = Files.getFileAttributeView(
            this,
            PosixFileAttributeView::class.java,
            LinkOption.NOFOLLOW_LINKS
        ) ?: return
        view.setPermissions(modeToPermissions(mode))
    }

    /**
     * Only the low nine bits are read. For example, 0b111_101_101 gives the owner read, write and
     * execute, and gives group and others read and execute. Higher bits such as setuid are
     * dropped.
     */
    private fun modeToPermissions(mode: Int): Set<PosixFilePermission> = buildSet {
        if ((mode and 0b100_000_000) != 0) add(PosixFilePermission.OWNER_READ)
        if ((mode and 0b010_000_000) != 0) add(PosixFilePermission.OWNER_WRITE)
        if ((mode and 0b001_000_000) != 0) add(PosixFilePermission.OWNER_EXECUTE)
        if ((mode and 0b000_100_000) != 0) add(PosixFilePermission.GROUP_READ)
        if ((mode and 0b000_010_000) != 0) add(PosixFilePermission.GROUP_WRITE)
        if ((mode and 0b000_001_000) != 0) add(PosixFilePermission.GROUP_EXECUTE)
        if ((mode and 0b000_000_100) != 0) add(PosixFilePermission.OTHERS_READ)
        if ((mode and 0b000_000_010) != 0) add(PosixFilePermission.OTHERS_WRITE)
        if ((mode and 0b000_000_001) != 0) add(PosixFilePermission.OTHERS_EXECUTE)
    }

    /**
     * Depth is the number of '/' characters, so "a/b/c" is 2 and so is "a//b". It is used only to
     * order directories.
     */
    private fun String.pathDepth(): Int = count { it == '/' }
}
