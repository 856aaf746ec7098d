package am.easysale.hub.service

import am.easysale.hub.core.MacOsTrustedApplicationSpec
import am.easysale.hub.core.ProductId

/**
 * Function reference to [MacOsProductBundles.forProduct] bound to the given bundles receiver.
 */
internal class ForProductReference(
    private val receiver: Any?,
) : Function1<ProductId, MacOsTrustedApplicationSpec?> {
    /**
     * Calls forProduct on the bound receiver; a receiver that isn't MacOsProductBundles throws
     * ClassCastException.
     */
    override fun invoke(productId: ProductId): MacOsTrustedApplicationSpec? =
        (receiver as MacOsProductBundles).forProduct(productId)
}
