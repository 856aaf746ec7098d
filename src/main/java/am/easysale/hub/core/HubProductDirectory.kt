package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * The signed list of products the Hub shows, with their names and icons.
 */
@Serializable
data class HubProductDirectory(
    val products: List<HubProductDefinition>,
)
