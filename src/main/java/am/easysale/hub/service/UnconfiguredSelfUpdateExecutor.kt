/*
 * Hub self-update executor whose update always throws IllegalStateException, never reporting
 * progress or returning a version.
 */
package am.easysale.hub.service

import am.easysale.hub.core.HubOperationPhase
import am.easysale.hub.core.SemanticVersion

internal object UnconfiguredSelfUpdateExecutor : HubSelfUpdateExecutor {
    override suspend fun update(onProgress: (HubOperationPhase, Int) -> Unit): SemanticVersion {
        error("Hub self-update executor is not configured")
    }
}
