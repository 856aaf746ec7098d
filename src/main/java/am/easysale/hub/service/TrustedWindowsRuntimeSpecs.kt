/*
 * Maps each listed product to its executable path, relative and with forward slashes. specFor
 * returns null for any product not in the map.
 */
package am.easysale.hub.service

import am.easysale.hub.core.ProductId

object TrustedWindowsRuntimeSpecs : WindowsRuntimeSpecProvider {

    private val specs: Map<ProductId, WindowsRuntimeSpec.Process> =
        mapOf(
            ProductId.CLOUD_BRIDGE to WindowsRuntimeSpec.Process("app/CloudBridge/CloudBridge.exe"),
            ProductId.SCALE_BRIDGE to WindowsRuntimeSpec.Process("app/ScaleBridge/ScaleBridge.exe"),
        )

    override fun specFor(productId: ProductId): WindowsRuntimeSpec? =
        specs[productId]
}
