package am.easysale.hub.service

import am.easysale.hub.core.HubOperationPhase

interface ExternalProductTransaction {
    suspend fun activate(
        prepared: PreparedProductRelease,
        existing: ExternalInstallation,
    ): ProductTransactionResult

    suspend fun activate(
        prepared: PreparedProductRelease,
        existing: ExternalInstallation,
        onProgress: (HubOperationPhase, Int) -> Unit,
    ): ProductTransactionResult {
        // By default, reports one INSTALLING step at 65, then delegates to the overload that takes
        // no progress callback.
        onProgress(HubOperationPhase.INSTALLING, 65)
        return activate(prepared, existing)
    }
}
