/*
 * Declares the step that fetches and stages a newer Hub release. It reports each phase with an
 * integer through onProgress and returns the staged release.
 */
package am.easysale.hub.service

import am.easysale.hub.core.HubOperationPhase
import am.easysale.hub.core.SemanticVersion

/**
 * Downloads and stages the newer Hub release without activating it.
 */
interface HubSelfUpdateReleasePreparer {
    suspend fun prepare(
        currentVersion: SemanticVersion,
        onProgress: (HubOperationPhase, Int) -> Unit,
    ): PreparedProductRelease
}
