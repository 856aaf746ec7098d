/*
 * Holds a serializable record of one product transaction and checks, when it is built, that the
 * fields its kind needs are present. There are managed and external variants of activation,
 * rollback, repair and uninstall. Any failed check throws IllegalArgumentException from require.
 * Because kotlinx.serialization runs init blocks while decoding, a stored journal that breaks
 * these rules cannot be read back either. The phase defaults to BEGIN.
 */
package am.easysale.hub.service

import am.easysale.hub.core.InstalledProduct
import am.easysale.hub.core.ProductId
import am.easysale.hub.core.SemanticVersion
import am.easysale.hub.core.SemanticVersionSerializer
import kotlinx.serialization.Serializable

/**
 * Defaults let a journal be built or decoded with only productId and kind, though every kind's
 * checks below still demand more fields.
 */
@Serializable
data class ProductTransactionJournal(
    val schemaVersion: Int = 1,
    val productId: ProductId,
    val kind: ProductTransactionKind,
    val phase: ProductTransactionPhase = ProductTransactionPhase.BEGIN,
    val installedBefore: InstalledProduct? = null,
    @Serializable(with = SemanticVersionSerializer::class)
    val targetVersion: SemanticVersion? = null,
    val applicationPath: String? = null,
    val newTemporaryPath: String? = null,
    val oldTemporaryPath: String? = null,
    val activeContentExistedBefore: Boolean? = null
) {
    init {
        // Only schema 1 is accepted, so a journal with any other number fails both creation and
        // decoding.
        require(schemaVersion == 1) {
            "Unsupported transaction journal schema version: $schemaVersion"
        }

        // Checked only when prior installed state is present; a null installedBefore skips this
        // test.
        installedBefore?.let {
            require(it.productId == productId) {
                "Journal product does not match installed state"
            }
        }

        // Each branch lists only the fields that kind needs; any field not named in a branch may
        // be null or blank for that kind.
        when (kind) {
            ProductTransactionKind.MANAGED_ACTIVATE -> require(targetVersion != null) {
                "Managed activation requires a target version"
            }

            // The rollback version comes from installedBefore.rollbackVersion, not from
            // targetVersion, so a null installedBefore also fails here.
            ProductTransactionKind.MANAGED_ROLLBACK -> require(installedBefore?.rollbackVersion != null) {
                "Managed rollback requires a rollback version"
            }

            ProductTransactionKind.MANAGED_REPAIR -> {
                require(installedBefore != null && targetVersion != null) {
                    "Managed repair requires installed state and target version"
                }
                // The value must be exactly true; false and null are both rejected, unlike
                // external repair, which accepts either non-null value.
                require(activeContentExistedBefore == true) {
                    "Managed repair requires an existing current directory"
                }
            }

            // Managed uninstall needs only prior installed state; no path fields are checked.
            ProductTransactionKind.MANAGED_UNINSTALL -> require(installedBefore != null) {
                "Managed uninstall requires installed state"
            }

            // A path fails when it is null, empty or only whitespace; for example, "  " is
            // rejected by isNullOrBlank.
            ProductTransactionKind.EXTERNAL_ACTIVATE -> {
                require(targetVersion != null) {
                    "External activation requires a target version"
                }
                require(!applicationPath.isNullOrBlank()) {
                    "External activation requires an application path"
                }
                require(!newTemporaryPath.isNullOrBlank()) {
                    "External activation requires a new temporary path"
                }
                require(!oldTemporaryPath.isNullOrBlank()) {
                    "External activation requires an old temporary path"
                }
            }

            // The path checks are the same as for external activation, but the version must come
            // from installedBefore.rollbackVersion.
            ProductTransactionKind.EXTERNAL_ROLLBACK -> {
                require(installedBefore?.rollbackVersion != null) {
                    "External rollback requires a rollback version"
                }
                require(!applicationPath.isNullOrBlank()) {
                    "External rollback requires an application path"
                }
                require(!newTemporaryPath.isNullOrBlank()) {
                    "External rollback requires a new temporary path"
                }
                require(!oldTemporaryPath.isNullOrBlank()) {
                    "External rollback requires an old temporary path"
                }
            }

            ProductTransactionKind.EXTERNAL_REPAIR -> {
                require(installedBefore != null && targetVersion != null) {
                    "External repair requires installed state and target version"
                }
                require(!applicationPath.isNullOrBlank()) {
                    "External repair requires an application path"
                }
                require(!newTemporaryPath.isNullOrBlank()) {
                    "External repair requires a new temporary path"
                }
                require(!oldTemporaryPath.isNullOrBlank()) {
                    "External repair requires an old temporary path"
                }
                // Only presence is required, so both true and false pass.
                require(activeContentExistedBefore != null) {
                    "External repair requires prior application state"
                }
            }

            ProductTransactionKind.EXTERNAL_UNINSTALL -> {
                require(installedBefore != null) {
                    "External uninstall requires installed state"
                }
                require(!applicationPath.isNullOrBlank()) {
                    "External uninstall requires an application path"
                }
                // For this kind only oldTemporaryPath is checked; newTemporaryPath may be null.
                require(!oldTemporaryPath.isNullOrBlank()) {
                    "External uninstall requires a temporary application path"
                }
                require(activeContentExistedBefore != null) {
                    "External uninstall requires prior application state"
                }
            }
        }
    }
}
