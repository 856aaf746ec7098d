/*
 * Contract for rolling back a product, with an overload that also reports progress.
 */
package am.easysale.hub.service

import am.easysale.hub.core.HubOperationPhase
import am.easysale.hub.core.ProductId

interface ProductRollbackExecutor {
    suspend fun rollback(productId: ProductId): ProductTransactionResult

    suspend fun rollback(
        productId: ProductId,
        onProgress: (HubOperationPhase, Int) -> Unit,
    ): ProductTransactionResult {
        // The default reports one fixed phase at 40 and then delegates; implementations that
        // override both overloads replace this.
        onProgress(HubOperationPhase.INSTALLING, 40)
        return rollback(productId)
    }
}
