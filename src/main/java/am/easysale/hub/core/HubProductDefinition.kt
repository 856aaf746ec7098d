package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * How one product is shown: its name, its place in the list and an optional icon.
 */
@Serializable
data class HubProductDefinition(
    val productId: ProductId,
    val displayName: String,
    val displayOrder: Int,
    val icon: ProductIconReference? = null,
)
