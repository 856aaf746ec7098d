package am.easysale.hub.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Operations the root helper performs for the Hub. Slots are named, not given as paths, so the
 * helper resolves every path itself from the product's trusted spec.
 */
@Serializable
sealed class MacOsPrivilegedHelperCommand {
    /** Copies the bundle at sourcePath into a new-bundle slot. */
    @Serializable
    @SerialName("CopyBundleToSlot")
    data class CopyBundleToSlot(
        val productId: ProductId,
        val sourcePath: String,
        val targetSlot: MacOsPrivilegedApplicationSlot,
        val token: String,
    ) : MacOsPrivilegedHelperCommand()

    /** Moves one slot of a product onto another. */
    @Serializable
    @SerialName("MoveSlot")
    data class MoveSlot(
        val productId: ProductId,
        val sourceSlot: MacOsPrivilegedApplicationSlot,
        val targetSlot: MacOsPrivilegedApplicationSlot,
        val token: String,
    ) : MacOsPrivilegedHelperCommand()

    /** Deletes a slot; the token is null for the application itself. */
    @Serializable
    @SerialName("DeleteSlot")
    data class DeleteSlot(
        val productId: ProductId,
        val slot: MacOsPrivilegedApplicationSlot,
        val token: String?,
    ) : MacOsPrivilegedHelperCommand()

    /** Launches the Hub Bootstrap to apply a self-update staged under dataRoot. */
    @Serializable
    @SerialName("LaunchHubBootstrap")
    data class LaunchHubBootstrap(val dataRoot: String) : MacOsPrivilegedHelperCommand()
}
