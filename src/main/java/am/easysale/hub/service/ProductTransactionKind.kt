/*
 * Lists the journalled operation kinds. Recovery routes each journal by its kind, and the JSON
 * journal stores the enum constant's name.
 */
package am.easysale.hub.service

import kotlinx.serialization.Serializable

/**
 * The operation a transaction journal records. MANAGED_* kinds are recovered by the filesystem
 * transaction, EXTERNAL_* kinds by the macOS external application transaction.
 */
@Serializable
enum class ProductTransactionKind {
    MANAGED_ACTIVATE,
    MANAGED_ROLLBACK,
    MANAGED_REPAIR,
    MANAGED_UNINSTALL,
    EXTERNAL_ACTIVATE,
    EXTERNAL_ROLLBACK,
    EXTERNAL_REPAIR,
    EXTERNAL_UNINSTALL,
}
