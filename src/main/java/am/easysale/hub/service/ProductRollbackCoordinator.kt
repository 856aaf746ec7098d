/*
 * Rolls back an installed product by looking it up in the registry, checking that a rollback
 * version exists, and handing the work to one of two executors. Externally installed products go
 * to the optional external executor; all others go to the filesystem transaction.
 */
package am.easysale.hub.service

import am.easysale.hub.core.HubOperationPhase
import am.easysale.hub.core.InstallationOrigin
import am.easysale.hub.core.ProductId

class ProductRollbackCoordinator(
    private val registry: InstallationRegistry,
    private val managedTransaction: FilesystemProductTransaction,
    private val externalRollbackExecutor: ExternalProductRollbackExecutor? = null,
) : ProductRollbackExecutor {
    /**
     * Passes a no-op progress callback, so this overload runs the same checks and routing as the
     * one below.
     */
    override suspend fun rollback(productId: ProductId): ProductTransactionResult =
        rollback(productId) { _, _ -> }

    override suspend fun rollback(
        productId: ProductId,
        onProgress: (HubOperationPhase, Int) -> Unit,
    ): ProductTransactionResult {
        // singleOrNull yields null for both zero and several matching entries, so either case is
        // reported as "not installed".
        val installed = registry.state().products.singleOrNull { it.productId == productId }
            ?: throw IllegalStateException("$productId is not installed")
        require(installed.rollbackVersion != null) {
            "No rollback version is available for $productId"
        }
        // An EXTERNAL product fails with IllegalArgumentException when the coordinator was built
        // without an external executor.
        return if (installed.installationOrigin == InstallationOrigin.EXTERNAL) {
            requireNotNull(externalRollbackExecutor) {
                "External rollback is not configured for $productId"
            }.rollback(installed, onProgress)
        } else {
            managedTransaction.rollback(productId, onProgress)
        }
    }
}
