/*
 * A suspending repair of one product. It reports the phase and an integer progress through a
 * callback and returns a ProductTransactionResult.
 */
package am.easysale.hub.service

import am.easysale.hub.core.HubOperationPhase
import am.easysale.hub.core.ProductId

interface ProductRepairExecutor {

    suspend fun repair(
        productId: ProductId,
        onProgress: (HubOperationPhase, Int) -> Unit,
    ): ProductTransactionResult

}
