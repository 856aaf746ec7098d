package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * The reply to one [HubRequest]; requestId echoes the request's id.
 */
@Serializable
data class HubResponse(
    val requestId: String,
    val result: HubResult,
)
