/*
 * Rollback executor that always throws IllegalStateException when asked to roll back a product.
 */
package am.easysale.hub.service

import am.easysale.hub.core.ProductId

internal object UnconfiguredRollbackExecutor : ProductRollbackExecutor {
    override suspend fun rollback(productId: ProductId): ProductTransactionResult {
        error("Rollback executor is not configured")
    }
}
