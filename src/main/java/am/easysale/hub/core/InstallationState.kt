/*
 * The state of one product as sent to clients inside ProductStatus replies.
 */
package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * Installation state of a product as reported to clients.
 */
@Serializable
enum class InstallationState {
    NOT_INSTALLED,
    INSTALLED,
    UPDATE_AVAILABLE,
    BUSY,
    BROKEN,
}
