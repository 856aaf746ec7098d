/*
 * Groups the product, version, component and target platform that a file manifest is fetched for.
 */
package am.easysale.hub.service

import am.easysale.hub.core.CpuArchitecture
import am.easysale.hub.core.OperatingSystem
import am.easysale.hub.core.ProductId
import am.easysale.hub.core.SemanticVersion

data class FileManifestContext(
    val productId: ProductId,
    val productVersion: SemanticVersion,
    val componentId: String,
    val operatingSystem: OperatingSystem,
    val architecture: CpuArchitecture,
)
