package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * Polled status of a background operation. The versions are set when it is DONE, the failure
 * fields when it is FAILED.
 */
@Serializable
data class HubOperationStatus(
    val operationId: String,
    val productId: ProductId,
    val phase: HubOperationPhase,
    val progressPercent: Int,
    val currentVersion: SemanticVersion? = null,
    val rollbackVersion: SemanticVersion? = null,
    val failureCode: String? = null,
    val failureMessage: String? = null,
)
