/*
 * Supplies a local file for a blob given its hash and size; the default progress overload fetches
 * first, then reports completion once.
 */
package am.easysale.hub.service

import java.nio.file.Path

interface ContentBlobProvider {
    suspend fun materialize(sha256: String, sizeBytes: Long): Path

    suspend fun materialize(
        sha256: String,
        sizeBytes: Long,
        onProgress: (transferredBytes: Long, totalBytes: Long) -> Unit,
    ): Path {
        val path = materialize(sha256, sizeBytes)
        onProgress(sizeBytes, sizeBytes)
        return path
    }
}
