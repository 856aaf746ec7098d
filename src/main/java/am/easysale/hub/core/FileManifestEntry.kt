package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * One entry at a relative, '/'-separated path. FILE entries carry a size and SHA-256, SYMLINK
 * entries a raw link target, and mode holds POSIX permission bits when set.
 */
@Serializable
data class FileManifestEntry(
    val path: String,
    val type: FileManifestEntryType,
    val sizeBytes: Long? = null,
    val sha256: String? = null,
    val mode: Int? = null,
    val symlinkTarget: String? = null,
)
