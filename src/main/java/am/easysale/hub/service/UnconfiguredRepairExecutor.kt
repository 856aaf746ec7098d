/*
 * Repair executor whose repair always throws IllegalStateException, so every repair attempt routed
 * through it fails.
 */
package am.easysale.hub.service

import am.easysale.hub.core.HubOperationPhase
import am.easysale.hub.core.ProductId

internal object UnconfiguredRepairExecutor : ProductRepairExecutor {
    override suspend fun repair(
        productId: ProductId,
        onProgress: (HubOperationPhase, Int) -> Unit,
    ): ProductTransactionResult {
        error("Repair executor is not configured")
    }
}
