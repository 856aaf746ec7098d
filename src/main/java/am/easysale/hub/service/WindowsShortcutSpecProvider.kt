/*
 * Looks up the shortcut spec for a product; the result is nullable.
 */
package am.easysale.hub.service

import am.easysale.hub.core.ProductId

fun interface WindowsShortcutSpecProvider {
    fun specFor(productId: ProductId): WindowsShortcutSpec?
}
