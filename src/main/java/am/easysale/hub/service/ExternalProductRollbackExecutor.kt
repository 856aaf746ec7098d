package am.easysale.hub.service

import am.easysale.hub.core.HubOperationPhase
import am.easysale.hub.core.InstalledProduct

interface ExternalProductRollbackExecutor {
    suspend fun rollback(installed: InstalledProduct): ProductTransactionResult

    suspend fun rollback(
        installed: InstalledProduct,
        onProgress: (HubOperationPhase, Int) -> Unit,
    ): ProductTransactionResult {
        // By default, reports a single INSTALLING step at 40, then delegates to the overload
        // without progress.
        onProgress(HubOperationPhase.INSTALLING, 40)
        return rollback(installed)
    }
}
