/*
 * Fetches a blob by its SHA-256 into a cache laid out as root/<first two hex chars>/<hash>, and
 * reuses a cached file only after rehashing it. materialize checks the hash and size, then
 * consults isVerified. On a miss it streams source content into a temp file in the same directory,
 * hashing and counting bytes as it goes. It then moves the file into place and verifies it again,
 * reporting (copied, total) to the callback throughout.
 */
package am.easysale.hub.service

import am.easysale.hub.core.HubBlobPath
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

/**
 * Cap on every blob, checked against both the declared size and the bytes actually streamed.
 */
private const val MAX_BLOB_BYTES = 2_500_000_000L

class ContentAddressedBlobCache(
    root: Path,
    private val source: PackageContentSource,
) : ContentBlobProvider {
    private val root = root.toAbsolutePath().normalize()

    override suspend fun materialize(sha256: String, sizeBytes: Long): Path {
        return materialize(sha256, sizeBytes) { _, _ -> }
    }

    override suspend fun materialize(
        sha256: String,
        sizeBytes: Long,
        onProgress: (Long, Long) -> Unit,
    ): Path {
        val expectedHash = sha256.lowercase()
        // The hash is lowercased first, so uppercase input is accepted; it must then be exactly 64
        // hex digits, which keeps path separators out of it.
        require(expectedHash.matches(Regex("[0-9a-f]{64}"))) { "Blob SHA-256 is invalid" }
        require(sizeBytes in 0..MAX_BLOB_BYTES) { "Blob size exceeds Hub safety limit" }
        // Shards by the first two hex characters, e.g. a hash starting ab12 goes under root/ab/.
        val directory = root.resolve(expectedHash.take(2)).normalize()
        require(directory.startsWith(root)) { "Blob cache path escaped cache root" }
        Files.createDirectories(directory)
        val destination = directory.resolve(expectedHash).normalize()
        require(destination.parent == directory) { "Blob cache destination is invalid" }
        // A cached file is reused only if its size and full rehash match, and then progress is
        // reported once as complete.
        if (isVerified(destination, expectedHash, sizeBytes)) {
            onProgress(sizeBytes, sizeBytes)
            return destination
        }
        // The temp file sits in the destination directory so the final move stays on one file
        // system.
        val temporary = Files.createTempFile(directory, ".blob-", ".tmp")
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var copied = 0L
            onProgress(0, sizeBytes)
            source.open(HubBlobPath.forSha256(expectedHash)).use { input ->
                Files.newOutputStream(temporary).use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        copied += read
                        // Fails as soon as the stream exceeds the declared size, before the extra
                        // bytes are written.
                        require(copied <= sizeBytes && copied <= MAX_BLOB_BYTES) {
                            "Downloaded blob is larger than declared"
                        }
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                        onProgress(copied, sizeBytes)
                    }
                }
            }
            // Catches a short stream, e.g. declared 100 bytes but only 90 copied.
            require(copied == sizeBytes) { "Downloaded blob size does not match file manifest" }
            require(digest.digest().toHex() == expectedHash) { "Downloaded blob SHA-256 does not match file manifest" }
            try {
                // REPLACE_EXISTING overwrites a stale or corrupt file that failed the earlier
                // check.
                Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (_: AtomicMoveNotSupportedException) {
                // Fall back to a plain move on file systems without atomic rename.
                Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING)
            }
            require(isVerified(destination, expectedHash, sizeBytes)) { "Blob verification failed after final move" }
            onProgress(sizeBytes, sizeBytes)
        } finally {
            // After a successful move the temp path is gone, so this only cleans up after a failed
            // or thrown run.
            Files.deleteIfExists(temporary)
        }
        return destination
    }

    private fun isVerified(file: Path, sha256: String, sizeBytes: Long): Boolean {
        if (!Files.isRegularFile(file) || Files.size(file) != sizeBytes) return false
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(file).use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().toHex() == sha256
    }

    /**
     * Two lowercase hex digits per byte, matching the lowercased expected hash.
     */
    private fun ByteArray.toHex(): String = joinToString(separator = "") { byte -> "%02x".format(byte) }
}
