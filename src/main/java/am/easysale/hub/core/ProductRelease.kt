package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * One published version of a product, made of components that are staged side by side.
 */
@Serializable
data class ProductRelease(
    val productId: ProductId,
    val version: SemanticVersion,
    val updatePolicy: UpdatePolicy,
    val components: List<ReleaseComponent>,
)
