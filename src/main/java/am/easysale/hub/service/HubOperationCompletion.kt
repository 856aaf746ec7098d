/*
 * Holds the versions that a finished operation reports; both default to null.
 */
package am.easysale.hub.service

import am.easysale.hub.core.SemanticVersion

data class HubOperationCompletion(
    val currentVersion: SemanticVersion? = null,
    val rollbackVersion: SemanticVersion? = null,
)
