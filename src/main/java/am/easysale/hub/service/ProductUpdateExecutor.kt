/*
 * Declares installing or updating a product by id. By default, the overload that takes progress
 * reports INSTALLING with 60 once, then hands off to the plain overload.
 */
package am.easysale.hub.service

import am.easysale.hub.core.HubOperationPhase
import am.easysale.hub.core.ProductId

interface ProductUpdateExecutor {
    suspend fun installOrUpdate(
        productId: ProductId,
    ): ProductTransactionResult

    suspend fun installOrUpdate(
        productId: ProductId,
        onProgress: (HubOperationPhase, Int) -> Unit,
    ): ProductTransactionResult {
        onProgress(HubOperationPhase.INSTALLING, 60)
        return installOrUpdate(productId)
    }
}
