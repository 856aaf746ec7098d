package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * The content of state.json: this installation's id and the products it has installed.
 */
@Serializable
data class HubPersistentState(
    val installationId: InstallationId,
    val products: List<InstalledProduct> = emptyList(),
)
