package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * An installed product. A null rollbackVersion means no rollback copy is kept. EXTERNAL
 * installations also record their installationPath.
 */
@Serializable
data class InstalledProduct(
    val productId: ProductId,
    val currentVersion: SemanticVersion,
    val rollbackVersion: SemanticVersion? = null,
    val installationOrigin: InstallationOrigin = InstallationOrigin.HUB_MANAGED,
    val installationPath: String? = null,
    val rollbackInstallationPath: String? = null,
)
