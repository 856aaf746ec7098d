/*
 * Contract for removing an installed product by id, reporting progress as a phase plus an integer.
 */
package am.easysale.hub.service

import am.easysale.hub.core.HubOperationPhase
import am.easysale.hub.core.ProductId

interface ProductUninstallExecutor {
    suspend fun uninstall(
        productId: ProductId,
        onProgress: (HubOperationPhase, Int) -> Unit,
    )
}
