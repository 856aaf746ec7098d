package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * One client request: the command to run and the id the response echoes.
 */
@Serializable
data class HubRequest(
    val requestId: String,
    val command: HubCommand,
)
