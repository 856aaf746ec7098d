package am.easysale.hub.service

import am.easysale.hub.core.ProductId
import am.easysale.hub.core.SemanticVersion
import java.nio.file.Path

/**
 * Describes a product installation reported by an ExternalInstallationDetector.
 */
data class ExternalInstallation(
    val productId: ProductId,
    val version: SemanticVersion,
    val applicationPath: Path,
)
