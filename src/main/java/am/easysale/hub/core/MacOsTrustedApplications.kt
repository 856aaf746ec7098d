/*
 * The fixed table of macOS applications that path parsing and helper commands resolve against.
 * forProduct finds an entry by product id, and parseMacOsPrivilegedApplicationPath scans all in
 * order.
 */
package am.easysale.hub.core

import java.nio.file.Path

/**
 * The macOS applications the Hub trusts, each at a fixed path under /Applications. The bundle
 * names, executables and identifiers must match the published bundles; the executable names stay
 * within the 16 characters of the process name that pgrep and pkill compare.
 */
object MacOsTrustedApplications {
    /**
     * "CloudBridge" has 11 characters, within the 16 that process matching compares.
     */
    val cloudBridge = MacOsTrustedApplicationSpec(
        productId = ProductId.CLOUD_BRIDGE,
        applicationPath = Path.of("/Applications/CloudBridge.app"),
        bundleIdentifier = "am.easysale.cloudbridge",
        executableName = "CloudBridge",
    )

    val scaleBridge = MacOsTrustedApplicationSpec(
        productId = ProductId.SCALE_BRIDGE,
        applicationPath = Path.of("/Applications/ScaleBridge.app"),
        bundleIdentifier = "am.easysale.scalebridge",
        executableName = "ScaleBridge",
    )

    /**
     * An entry added here is found by both forProduct and path parsing. Each productId should
     * appear only once, because forProduct returns the first match.
     */
    val all: List<MacOsTrustedApplicationSpec> = listOf(cloudBridge, scaleBridge)

    /**
     * Products without a trusted macOS application get null.
     */
    fun forProduct(productId: ProductId): MacOsTrustedApplicationSpec? =
        all.firstOrNull { it.productId == productId }
}
