package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * The signed catalog of one channel: the latest published release of each product.
 */
@Serializable
data class HubCatalog(
    val channel: ReleaseChannel,
    val products: List<ProductRelease>,
)
