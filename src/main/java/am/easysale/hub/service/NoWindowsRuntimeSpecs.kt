/*
 * Spec provider that returns no Windows runtime spec for any product.
 */
package am.easysale.hub.service

import am.easysale.hub.core.ProductId

internal object NoWindowsRuntimeSpecs : WindowsRuntimeSpecProvider {
    override fun specFor(productId: ProductId): WindowsRuntimeSpec? = null
}
