/*
 * Resolves a product's icon to a local PNG path. The cached file is named by the icon's SHA-256
 * and is reused only when its size and hash still match the reference. Otherwise the bytes are
 * loaded from the source, checked against the expected size and hash, written to a temporary file
 * in the cache root, moved into place and checked again on disk. A product without an icon yields
 * null, and every failed check throws through require.
 */
package am.easysale.hub.service

import am.easysale.hub.core.HubProductDefinition
import am.easysale.hub.core.ProductIconReference
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

class VerifiedProductIconCache(
    private val root: Path,
    private val source: ProductIconContentSource,
) : ProductIconResolver {
    override suspend fun resolve(product: HubProductDefinition): String? {
        val reference = product.icon ?: return null
        Files.createDirectories(root)
        val normalizedRoot = root.toAbsolutePath().normalize()
        // The hash becomes the file name, so a hash holding separators or ".." could resolve
        // outside the root or into a subfolder; normalizing first lets the parent check below
        // reject any such path.
        val target = normalizedRoot.resolve("${reference.sha256.lowercase()}.png").normalize()
        require(target.parent == normalizedRoot) { "Product icon cache path escaped cache root" }
        if (target.isValid(reference)) return target.toString()
        // Removes a stale or corrupt cached file so it cannot be mistaken for a valid one if
        // loading fails below.
        Files.deleteIfExists(target)

        val bytes = source.load(reference)
        require(bytes.size.toLong() == reference.sizeBytes) {
            "Product icon size mismatch for ${product.productId}"
        }
        require(sha256(bytes).equals(reference.sha256, ignoreCase = true)) {
            "Product icon SHA-256 mismatch for ${product.productId}"
        }

        // The temporary file sits in the cache root itself, so the move is within one directory
        // and can usually be atomic; readers then see either no file or a complete one.
        val temporary = Files.createTempFile(normalizedRoot, ".product-icon-", ".tmp")
        try {
            Files.write(temporary, bytes)
            try {
                Files.move(
                    temporary,
                    target,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temporary path no longer exists and this does nothing;
            // after a failed write or move it removes the leftover.
            Files.deleteIfExists(temporary)
        }
        require(target.isValid(reference)) {
            "Cached product icon verification failed for ${product.productId}"
        }
        return target.toString()
    }

    /**
     * Checks run cheapest first, so a missing file or a wrong length returns false before any
     * hashing reads the content.
     */
    private fun Path.isValid(reference: ProductIconReference): Boolean =
        Files.isRegularFile(this) &&
            Files.size(this) == reference.sizeBytes &&
            sha256(this).equals(reference.sha256, ignoreCase = true)

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString(separator = "") { "%02x".format(it) }

    /**
     * Streams the file through the digest in buffer-sized reads. It emits lowercase hex in the
     * same "%02x" form as the byte-array overload; callers still compare ignoring case.
     */
    private fun sha256(path: Path): String {
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(path).use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString(separator = "") { "%02x".format(it) }
    }
}
