/*
 * Runs the hub's own update, reporting phase and percent, and returns a version.
 */
package am.easysale.hub.service

import am.easysale.hub.core.HubOperationPhase
import am.easysale.hub.core.SemanticVersion

interface HubSelfUpdateExecutor {
    suspend fun update(onProgress: (HubOperationPhase, Int) -> Unit): SemanticVersion
}
