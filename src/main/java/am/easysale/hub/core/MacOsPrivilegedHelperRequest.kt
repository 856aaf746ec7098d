package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * One helper request. authorizationExternalForm is the Base64 Authorization Services external
 * form of the caller's authorization.
 */
@Serializable
data class MacOsPrivilegedHelperRequest(
    val requestId: String,
    val authorizationExternalForm: String,
    val command: MacOsPrivilegedHelperCommand,
)
