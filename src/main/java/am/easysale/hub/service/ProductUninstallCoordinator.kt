/*
 * Sends an uninstall to a handler chosen by how the registry says the product was installed.
 * Products whose origin is not EXTERNAL go by id to the filesystem transaction. EXTERNAL ones go,
 * as the full registry record, to the optional external executor.
 */
package am.easysale.hub.service

import am.easysale.hub.core.HubOperationPhase
import am.easysale.hub.core.InstallationOrigin
import am.easysale.hub.core.ProductId

class ProductUninstallCoordinator(
    private val registry: InstallationRegistry,
    private val managedTransaction: FilesystemProductTransaction,
    private val externalUninstallExecutor: ExternalProductUninstallExecutor? = null,
) : ProductUninstallExecutor {
    override suspend fun uninstall(
        productId: ProductId,
        onProgress: (HubOperationPhase, Int) -> Unit,
    ) {
        // Fails if the product is missing from the registry or is listed more than once.
        val product = registry.state().products
            .singleOrNull { installed -> installed.productId == productId }
            ?: error("$productId is not installed")
        if (product.installationOrigin != InstallationOrigin.EXTERNAL) {
            managedTransaction.uninstall(productId, onProgress)
            return
        }
        // Uninstalling an external product fails when no external executor was supplied.
        requireNotNull(externalUninstallExecutor) {
            "External uninstall is not configured for $productId"
        }.uninstall(product, onProgress)
    }
}
