/*
 * Downloads a release package into a directory and keeps it only after its size and SHA-256 match
 * the catalog entry. downloadVerified first reuses an existing file that already passes
 * PackageFileVerifier. Otherwise it streams from the PackageContentSource into a temporary file in
 * the same directory, counting and hashing every chunk. It then moves the temporary file over the
 * destination and checks the file again. The callback receives progress at the start, after each
 * chunk and at completion, and the temporary file is removed on every exit.
 */
package am.easysale.hub.service

import am.easysale.hub.core.ReleasePackage
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

/**
 * Caps both the declared size and the bytes streamed at 2.5 billion bytes.
 */
private const val MAX_PACKAGE_BYTES = 2_500_000_000L

class PackageDownloader(
    private val source: PackageContentSource,
) {
    suspend fun downloadVerified(
        packageInfo: ReleasePackage,
        destinationDirectory: Path,
        onProgress: (bytesReceived: Long, totalBytes: Long) -> Unit = { _, _ -> },
    ): VerifiedPackage {
        // The range starts at 1, so zero or negative declared sizes are rejected as well.
        require(packageInfo.sizeBytes in 1..MAX_PACKAGE_BYTES) {
            "Package size exceeds Hub safety limit"
        }
        val directory = destinationDirectory.toAbsolutePath().normalize()
        Files.createDirectories(directory)
        val destination = directory.resolve(packageInfo.fileName).normalize()
        // A fileName such as "../x.pkg" or "sub/x.pkg" gives a different parent after normalizing
        // and fails here.
        require(destination.parent == directory) { "Package destination escaped target directory" }
        // A matching file is returned without opening the source, and progress is reported as
        // complete.
        if (PackageFileVerifier.isVerified(destination, packageInfo)) {
            onProgress(packageInfo.sizeBytes, packageInfo.sizeBytes)
            return VerifiedPackage(packageInfo, destination)
        }
        // Creating the file inside the target directory keeps the later move within that
        // directory.
        val temporary = Files.createTempFile(directory, ".download-", ".tmp")
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            onProgress(0L, packageInfo.sizeBytes)
            source.open(packageInfo.objectPath).use { input ->
                Files.newOutputStream(temporary).use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // Checked on every chunk, so an oversized stream stops as soon as it
                        // passes the declared size rather than after it ends.
                        require(total <= packageInfo.sizeBytes && total <= MAX_PACKAGE_BYTES) {
                            "Downloaded package is larger than declared"
                        }
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                        onProgress(total, packageInfo.sizeBytes)
                    }
                }
            }
            // Catches streams that end early, e.g. 900 bytes received against a declared 1000.
            require(total == packageInfo.sizeBytes) {
                "Downloaded package size does not match catalog"
            }
            val actualSha256 = digest.digest().toHex()
            // The catalog hash may be upper or lower case, while toHex always yields lower case.
            require(actualSha256.equals(packageInfo.sha256, ignoreCase = true)) {
                "Downloaded package SHA-256 does not match signed catalog"
            }
            try {
                Files.move(
                    temporary,
                    destination,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                // Fall back to a plain replace where the file system cannot move atomically.
                Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING)
            }
            // The file is re-hashed at its final path, so it is rejected if it no longer matches
            // after the move.
            PackageFileVerifier.requireVerified(destination, packageInfo)
            onProgress(packageInfo.sizeBytes, packageInfo.sizeBytes)
            return VerifiedPackage(packageInfo, destination)
        } finally {
            // After a successful move there is nothing left to delete; on any failure this removes
            // the partial download.
            Files.deleteIfExists(temporary)
        }
    }

    fun verifyFile(file: Path, packageInfo: ReleasePackage): Boolean =
        PackageFileVerifier.isVerified(file, packageInfo)

    /**
     * Writes each byte as two lowercase hex digits, e.g. -1 becomes "ff", so a SHA-256 digest
     * gives 64 characters.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
