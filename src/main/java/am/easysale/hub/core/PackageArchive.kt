/*
 * Archive formats for full packages; ZIP is the only one defined.
 */
package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * The archive format of a full package.
 */
@Serializable
enum class PackageArchive {
    ZIP,
}
