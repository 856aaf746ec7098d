/*
 * Kinds of manifest entry; the kind decides which optional FileManifestEntry fields apply.
 */
package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * The kind of a file manifest entry.
 */
@Serializable
enum class FileManifestEntryType {
    FILE,
    DIRECTORY,
    SYMLINK,
}
