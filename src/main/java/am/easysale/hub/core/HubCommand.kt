package am.easysale.hub.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Commands a Hub client can send over IPC. Each subclass is encoded under its own class name.
 */
@Serializable
sealed class HubCommand {
    /** Lists every public product with its status. */
    @Serializable
    @SerialName("ListProducts")
    data object ListProducts : HubCommand()

    /** Reports the status of one product, including any newer catalog release. */
    @Serializable
    @SerialName("CheckUpdate")
    data class CheckUpdate(val productId: ProductId) : HubCommand()

    /** Asks whether the catalog has a release newer than the version a client runs. */
    @Serializable
    @SerialName("CheckClientUpdate")
    data class CheckClientUpdate(
        val productId: ProductId,
        val currentVersion: SemanticVersion,
    ) : HubCommand()

    /** Reads the automatic update mode. */
    @Serializable
    @SerialName("GetAutomaticUpdateSettings")
    data object GetAutomaticUpdateSettings : HubCommand()

    /** Asks to change the automatic update mode. */
    @Serializable
    @SerialName("SetAutomaticUpdateMode")
    data class SetAutomaticUpdateMode(val mode: AutomaticUpdateMode) : HubCommand()

    /** Confirms that the client saw the finished Hub self-update operation. */
    @Serializable
    @SerialName("AcknowledgeSelfUpdateHandoff")
    data class AcknowledgeSelfUpdateHandoff(val operationId: String) : HubCommand()

    /** Polls the status of an operation. */
    @Serializable
    @SerialName("GetOperation")
    data class GetOperation(val operationId: String) : HubCommand()

    /** Starts installing a product. */
    @Serializable
    @SerialName("Install")
    data class Install(val productId: ProductId) : HubCommand()

    /** Starts updating a product; a null version means the catalog release. */
    @Serializable
    @SerialName("Update")
    data class Update(
        val productId: ProductId,
        val version: SemanticVersion? = null,
    ) : HubCommand()

    /** Starts repairing an installed product. */
    @Serializable
    @SerialName("Repair")
    data class Repair(val productId: ProductId) : HubCommand()

    /** Starts rolling a product back to its retained version. */
    @Serializable
    @SerialName("Rollback")
    data class Rollback(val productId: ProductId) : HubCommand()

    /** Starts uninstalling a product. */
    @Serializable
    @SerialName("Uninstall")
    data class Uninstall(val productId: ProductId) : HubCommand()
}
