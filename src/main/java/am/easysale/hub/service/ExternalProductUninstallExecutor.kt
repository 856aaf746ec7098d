package am.easysale.hub.service

import am.easysale.hub.core.HubOperationPhase
import am.easysale.hub.core.InstalledProduct

interface ExternalProductUninstallExecutor {
    /**
     * Progress reporting is optional; the default callback discards every update.
     */
    suspend fun uninstall(
        installed: InstalledProduct,
        onProgress: (HubOperationPhase, Int) -> Unit = { _, _ -> },
    )
}
