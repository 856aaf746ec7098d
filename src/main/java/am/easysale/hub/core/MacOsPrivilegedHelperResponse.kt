package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * The helper's reply; requestId echoes the request, and the error fields are set on failure.
 */
@Serializable
data class MacOsPrivilegedHelperResponse(
    val requestId: String,
    val success: Boolean,
    val errorMessage: String? = null,
    val errorCode: String? = null,
)
