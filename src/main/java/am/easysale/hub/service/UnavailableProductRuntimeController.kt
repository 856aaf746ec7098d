/*
 * Fallback runtime controller that refuses to start or stop any product and always reports every
 * product as unhealthy.
 */
package am.easysale.hub.service

import am.easysale.hub.core.ProductId
import java.nio.file.Path

class UnavailableProductRuntimeController : ProductRuntimeController {
    /**
     * error() throws IllegalStateException, so callers get a failure instead of a silent no-op.
     */
    override suspend fun stop(productId: ProductId) {
        error("Platform runtime controller is not configured for $productId")
    }

    override suspend fun start(productId: ProductId, currentDirectory: Path) {
        error("Platform runtime controller is not configured for $productId")
    }

    override suspend fun isHealthy(productId: ProductId, currentDirectory: Path): Boolean =
        false
}
