package am.easysale.hub.service

import am.easysale.hub.core.HubOperationPhase
import am.easysale.hub.core.InstalledProduct

interface ExternalProductRepairExecutor {
    /**
     * The progress callback is optional; by default every update is discarded.
     */
    suspend fun repair(
        prepared: PreparedProductRelease,
        installed: InstalledProduct,
        onProgress: (HubOperationPhase, Int) -> Unit = { _, _ -> },
    ): ProductTransactionResult
}
