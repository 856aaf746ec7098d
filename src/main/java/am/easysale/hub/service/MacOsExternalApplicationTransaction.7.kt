package am.easysale.hub.service

import am.easysale.hub.core.MacOsTrustedApplicationSpec
import am.easysale.hub.core.ProductId
import java.nio.file.Path
import kotlin.NoWhenBranchMatchedException

class MacOsExternalApplicationTransaction(
    private val layout: ProductLayout,
    private val bundleSpecResolver: (ProductId) -> MacOsTrustedApplicationSpec?,
    private val journalStore: ProductTransactionJournalStore? = null,
) : ExternalProductTransaction, ExternalProductRollbackExecutor,
    ExternalProductRepairExecutor,
    ExternalProductUninstallExecutor {
    companion object

    // Checks the journal's paths against the trusted application spec, then runs the recovery step
    // that matches the journal's kind and marks the journal complete.
    internal suspend fun recover(journal: ProductTransactionJournal) {
        require(
            journal.kind == ProductTransactionKind.EXTERNAL_ACTIVATE ||
                journal.kind == ProductTransactionKind.EXTERNAL_ROLLBACK ||
                journal.kind == ProductTransactionKind.EXTERNAL_REPAIR ||
                journal.kind == ProductTransactionKind.EXTERNAL_UNINSTALL
        ) {
            "Unsupported external recovery kind: ${journal.kind}"
        }
        // A transaction built without a journal store throws here.
        val store = requireNotNull(journalStore) { "Transaction recovery requires a journal store" }
        val productId = journal.productId
        val spec = requireNotNull(bundleSpecResolver(productId)) {
            "External recovery is not configured for $productId"
        }
        val applicationPath = Path.of(requireNotNull(journal.applicationPath)).toAbsolutePath().normalize()
        // Recovery runs only on the spec's own application path, compared after normalizing, so an
        // edited journal cannot redirect moves elsewhere.
        require(applicationPath == spec.applicationPath.toAbsolutePath().normalize()) {
            "Recovery application path is not trusted: $applicationPath"
        }
        val oldTemporary = Path.of(requireNotNull(journal.oldTemporaryPath)).toAbsolutePath().normalize()
        // Both temporaries must sit beside the application and carry a name prefix derived from
        // it. For /Applications/Foo.app the prefix is ".Foo.app.easysale-", so a journal cannot
        // point recovery at an unrelated folder.
        require(oldTemporary.parent == applicationPath.parent)
        val trustedTemporaryPrefix = ".${applicationPath.fileName}.easysale-"
        require(oldTemporary.fileName.toString().startsWith(trustedTemporaryPrefix)) {
            "Recovery old temporary path is not trusted"
        }

        val paths = layout.paths(productId)
        // Uninstall is handled before newTemporaryPath is read, because only the other kinds
        // require it.
        if (journal.kind == ProductTransactionKind.EXTERNAL_UNINSTALL) {
            // A committed uninstall is finished forward and skips the registry restore and health
            // check.
            if (isExternalCommitted(journal)) {
                finishCommittedExternalUninstallRecovery(
                    journal = journal,
                    applicationPath = applicationPath,
                    oldTemporary = oldTemporary,
                    paths = paths,
                )
                store.complete(productId)
                return
            }
            recoverExternalUninstall(
                journal = journal,
                applicationPath = applicationPath,
                oldTemporary = oldTemporary,
                paths = paths,
            )
            restoreExternalRegistry(productId, journal.installedBefore)
            if (journal.activeContentExistedBefore == true) ensureExternalHealthy(spec, applicationPath)
            store.complete(productId)
            return
        }
        val newTemporary = Path.of(requireNotNull(journal.newTemporaryPath)).toAbsolutePath().normalize()
        require(newTemporary.parent == applicationPath.parent)
        require(newTemporary.fileName.toString().startsWith(trustedTemporaryPrefix)) {
            "Recovery new temporary path is not trusted"
        }

        // A committed journal is rolled forward, not undone, and returns before the registry
        // restore below.
        if (isExternalCommitted(journal)) {
            finishCommittedExternalRecovery(
                journal = journal,
                spec = spec,
                applicationPath = applicationPath,
                newTemporary = newTemporary,
                oldTemporary = oldTemporary,
                paths = paths,
            )
            store.complete(productId)
            return
        }

        // The else branch is unreachable while the require at the top lists these kinds.
        when (journal.kind) {
            ProductTransactionKind.EXTERNAL_ACTIVATE -> recoverExternalActivation(
                journal = journal,
                spec = spec,
                applicationPath = applicationPath,
                newTemporary = newTemporary,
                oldTemporary = oldTemporary,
                paths = paths,
            )

            ProductTransactionKind.EXTERNAL_ROLLBACK -> recoverExternalRollback(
                journal = journal,
                spec = spec,
                applicationPath = applicationPath,
                newTemporary = newTemporary,
                oldTemporary = oldTemporary,
                paths = paths,
            )

            ProductTransactionKind.EXTERNAL_REPAIR -> recoverExternalRepair(
                journal = journal,
                spec = spec,
                applicationPath = applicationPath,
                newTemporary = newTemporary,
                oldTemporary = oldTemporary,
                paths = paths,
            )

            else -> throw NoWhenBranchMatchedException()
        }
        restoreExternalRegistry(productId, journal.installedBefore)
        // Repair checks health only if content existed before. Activate and rollback always check.
        if (journal.kind != ProductTransactionKind.EXTERNAL_REPAIR || journal.activeContentExistedBefore == true) {
            ensureExternalHealthy(spec, applicationPath)
        }
        // This is reached only after every step returns. A throwing step leaves the journal
        // uncompleted.
        store.complete(productId)
    }

}
