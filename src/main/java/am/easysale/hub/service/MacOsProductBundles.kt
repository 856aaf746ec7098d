/*
 * Gives the service package direct access to the trusted macOS application specs. Every member
 * delegates straight to MacOsTrustedApplications, so forProduct returns whatever nullable result
 * that lookup gives.
 */
package am.easysale.hub.service

import am.easysale.hub.core.MacOsTrustedApplicationSpec
import am.easysale.hub.core.MacOsTrustedApplications
import am.easysale.hub.core.ProductId

object MacOsProductBundles {
    val cloudBridge: MacOsTrustedApplicationSpec = MacOsTrustedApplications.cloudBridge
    val scaleBridge: MacOsTrustedApplicationSpec = MacOsTrustedApplications.scaleBridge

    val all = MacOsTrustedApplications.all

    fun forProduct(productId: ProductId): MacOsTrustedApplicationSpec? =
        MacOsTrustedApplications.forProduct(productId)
}
