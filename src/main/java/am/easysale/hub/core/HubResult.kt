package am.easysale.hub.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Results a Hub command can produce. Each subclass is encoded under its own class name.
 */
@Serializable
sealed class HubResult {
    /** A background operation was started; poll it with GetOperation. */
    @Serializable
    @SerialName("Accepted")
    data class Accepted(val operationId: String) : HubResult()

    /** The current status of an operation. */
    @Serializable
    @SerialName("OperationStatusResult")
    data class OperationStatusResult(val operation: HubOperationStatus) : HubResult()

    /** The status of every listed product. */
    @Serializable
    @SerialName("ProductList")
    data class ProductList(val products: List<ProductStatus>) : HubResult()

    /** The status of one product. */
    @Serializable
    @SerialName("ProductStatusResult")
    data class ProductStatusResult(val product: ProductStatus) : HubResult()

    /** The catalog release newer than a client's version; targetVersion is null when there is none. */
    @Serializable
    @SerialName("UpdateAdvisory")
    data class UpdateAdvisory(
        val productId: ProductId,
        val currentVersion: SemanticVersion,
        val targetVersion: SemanticVersion?,
        val updatePolicy: UpdatePolicy?,
    ) : HubResult()

    /** The automatic update mode in effect. */
    @Serializable
    @SerialName("AutomaticUpdateSettingsResult")
    data class AutomaticUpdateSettingsResult(val mode: AutomaticUpdateMode) : HubResult()

    /** A rejected command, with a stable code and a readable message. */
    @Serializable
    @SerialName("Failure")
    data class Failure(
        val code: String,
        val message: String,
    ) : HubResult()
}
