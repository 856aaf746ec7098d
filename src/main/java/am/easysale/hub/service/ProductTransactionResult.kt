/*
 * Reports a product's version after an install or update, plus a rollback version that may be
 * null.
 */
package am.easysale.hub.service

import am.easysale.hub.core.ProductId
import am.easysale.hub.core.SemanticVersion

data class ProductTransactionResult(
    val productId: ProductId,
    val currentVersion: SemanticVersion,
    val rollbackVersion: SemanticVersion?,
)
