/*
 * Serializable update policy holding a mode and a schema version, where an omitted version
 * defaults to 1.
 */
package am.easysale.hub.service

import am.easysale.hub.core.AutomaticUpdateMode

import kotlinx.serialization.Serializable

@Serializable
internal data class OwnerAutomaticUpdatePolicy(
    val schemaVersion: Int = 1,
    val mode: AutomaticUpdateMode,
) {
    /**
     * A schemaVersion other than 1, such as 2, fails with IllegalArgumentException.
     */
    init {
        require(schemaVersion == 1) { "Unsupported automatic update policy schema: $schemaVersion" }
    }
}
