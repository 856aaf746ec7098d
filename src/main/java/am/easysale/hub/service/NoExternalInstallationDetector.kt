/*
 * Detector that reports no external installation for any product.
 */
package am.easysale.hub.service

import am.easysale.hub.core.ProductId

internal data object NoExternalInstallationDetector : ExternalInstallationDetector {
    override suspend fun detect(productId: ProductId): ExternalInstallation? = null
}
