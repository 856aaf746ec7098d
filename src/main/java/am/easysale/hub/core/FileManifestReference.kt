package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * Points to the signed file manifest envelope of a package; the size and SHA-256 are those of the
 * envelope bytes.
 */
@Serializable
data class FileManifestReference(
    val objectPath: String,
    val sizeBytes: Long,
    val sha256: String,
)
