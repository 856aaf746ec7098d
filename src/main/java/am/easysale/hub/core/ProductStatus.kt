package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * What a client shows for one product. iconFilePath is a local cached icon, or null.
 */
@Serializable
data class ProductStatus(
    val productId: ProductId,
    val state: InstallationState,
    val currentVersion: SemanticVersion?,
    val targetVersion: SemanticVersion?,
    val rollbackVersion: SemanticVersion?,
    val displayName: String,
    val displayOrder: Int,
    val iconFilePath: String?,
    val installationOrigin: InstallationOrigin?,
    val externalDefinitionAvailable: Boolean,
)
