package am.easysale.hub.core

import kotlinx.serialization.Serializable
import java.util.UUID

/**
 * The content of state.json: this installation's id and the products it has installed.
 */
@Serializable
data class HubPersistentState(
    val installationId: InstallationId,
    val products: List<InstalledProduct> = emptyList(),
)

/**
 * Identifies one Hub installation.
 */
@JvmInline
@Serializable
value class InstallationId(val value: String) {
    override fun toString(): String = value

    companion object {
        fun create(): InstallationId = InstallationId(UUID.randomUUID().toString())
    }
}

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

/**
 * Whether the Hub installed the product itself or took over an installation made elsewhere.
 */
@Serializable
enum class InstallationOrigin {
    HUB_MANAGED,
    EXTERNAL,
}
