/*
 * Answers Windows runtime spec lookups from a map copied at construction, returning null for
 * unknown products.
 */
package am.easysale.hub.service

import am.easysale.hub.core.ProductId

class StaticWindowsRuntimeSpecProvider(
    specs: Map<ProductId, WindowsRuntimeSpec>,
) : WindowsRuntimeSpecProvider {
    private val specs = specs.toMap()

    override fun specFor(productId: ProductId): WindowsRuntimeSpec? = specs[productId]
}
