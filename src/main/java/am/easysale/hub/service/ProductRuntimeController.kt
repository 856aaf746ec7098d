/*
 * Hooks for stopping a product, starting it from a given directory, and checking its health.
 */
package am.easysale.hub.service

import am.easysale.hub.core.ProductId
import java.nio.file.Path

interface ProductRuntimeController {
    suspend fun stop(productId: ProductId)

    suspend fun start(productId: ProductId, currentDirectory: Path)

    suspend fun isHealthy(productId: ProductId, currentDirectory: Path): Boolean

    /**
     * The default does nothing, so implementers need to override it only when they have something
     * to remove.
     */
    suspend fun removeIntegration(productId: ProductId) {
    }
}
