package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * Lists every file, directory and symlink of one component build for one platform.
 */
@Serializable
data class ComponentFileManifest(
    val productId: ProductId,
    val productVersion: SemanticVersion,
    val componentId: String,
    val operatingSystem: OperatingSystem,
    val architecture: CpuArchitecture,
    val entries: List<FileManifestEntry>,
)
