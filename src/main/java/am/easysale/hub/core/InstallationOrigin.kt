/*
 * Records who made an installation; EXTERNAL entries also keep their path in InstalledProduct.
 */
package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * Whether the Hub installed the product itself or took over an installation made elsewhere.
 */
@Serializable
enum class InstallationOrigin {
    HUB_MANAGED,
    EXTERNAL,
}
