package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * The signed list of products the Hub shows, with their names and icons.
 */
@Serializable
data class HubProductDirectory(
    val products: List<HubProductDefinition>,
)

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

/**
 * Points to a PNG icon in storage; the size and SHA-256 are those of the icon bytes.
 */
@Serializable
data class ProductIconReference(
    val objectPath: String,
    val sizeBytes: Long,
    val sha256: String,
)
