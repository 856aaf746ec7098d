package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * A part of a release. The id names its staging directory, and each package builds it for one
 * operating system and architecture.
 */
@Serializable
data class ReleaseComponent(
    val id: String,
    val packages: List<ReleasePackage>,
)
