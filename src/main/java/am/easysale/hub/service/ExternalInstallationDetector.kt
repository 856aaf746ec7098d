package am.easysale.hub.service

import am.easysale.hub.core.ProductId

interface ExternalInstallationDetector {
    /**
     * Returns null when no installation of the given product is found.
     */
    suspend fun detect(productId: ProductId): ExternalInstallation?
}
