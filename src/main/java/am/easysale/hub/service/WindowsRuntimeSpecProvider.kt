/*
 * Looks up the Windows runtime spec for a product; the nullable result allows a product to have
 * none.
 */
package am.easysale.hub.service

import am.easysale.hub.core.ProductId

fun interface WindowsRuntimeSpecProvider {
    fun specFor(productId: ProductId): WindowsRuntimeSpec?
}
