/*
 * Uninstall executor that throws IllegalStateException before the progress callback is ever
 * called, so no uninstall runs through it.
 */
package am.easysale.hub.service

import am.easysale.hub.core.HubOperationPhase
import am.easysale.hub.core.ProductId

internal object UnconfiguredUninstallExecutor : ProductUninstallExecutor {
    override suspend fun uninstall(
        productId: ProductId,
        onProgress: (HubOperationPhase, Int) -> Unit,
    ) {
        error("Uninstall executor is not configured")
    }
}
