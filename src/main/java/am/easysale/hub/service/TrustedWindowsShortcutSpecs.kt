/*
 * Maps two product IDs to fixed Windows shortcut specs; every other product has no spec.
 */
package am.easysale.hub.service

import am.easysale.hub.core.ProductId

object TrustedWindowsShortcutSpecs : WindowsShortcutSpecProvider {
    private val specs = mapOf(
        ProductId.CLOUD_BRIDGE to WindowsShortcutSpec("CloudBridge"),
        ProductId.SCALE_BRIDGE to WindowsShortcutSpec("ScaleBridge"),
    )

    /**
     * A product without an entry in the map yields null.
     */
    override fun specFor(productId: ProductId): WindowsShortcutSpec? =
        specs[productId]
}
