/*
 * Checks that a file on disk matches a package's catalog size and SHA-256. isVerified runs the
 * cheap checks on file type and length before reading the content in chunks. requireVerified turns
 * a mismatch into an IllegalArgumentException.
 */
package am.easysale.hub.service

import am.easysale.hub.core.ReleasePackage
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

object PackageFileVerifier {
    fun isVerified(file: Path, packageInfo: ReleasePackage): Boolean {
        // Missing paths and directories return false rather than throwing.
        if (!Files.isRegularFile(file)) return false
        if (Files.size(file) != packageInfo.sizeBytes) return false
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(file).use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Compared without regard to case, matching the downloader's check.
        return digest.digest().toHex().equals(packageInfo.sha256, ignoreCase = true)
    }

    fun requireVerified(file: Path, packageInfo: ReleasePackage) {
        require(isVerified(file, packageInfo)) {
            "Package file no longer matches signed catalog metadata"
        }
    }

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
