/*
 * Replays open journals at startup through one of two transactions, chosen by the journal's kind.
 */
package am.easysale.hub.service

/**
 * Finishes or undoes the transactions whose journals are still open, before the service listens.
 *
 * Managed journals go to the filesystem transaction and external ones to the macOS external
 * transaction; each of them closes the journal it recovers. A failure stops recovery and is
 * thrown, and the journal stays open for the next start.
 */
class ProductTransactionRecovery(
    private val journalStore: ProductTransactionJournalStore,
    private val transaction: FilesystemProductTransaction,
    private val externalTransaction: MacOsExternalApplicationTransaction?,
) {
    /**
     * Journals are handled one at a time in readAll's file-name order. A decode failure inside
     * readAll stops recovery before any journal is handled.
     */
    suspend fun recoverAll() {
        journalStore.readAll().forEach { journal ->
            when (journal.kind) {
                ProductTransactionKind.MANAGED_ACTIVATE,
                ProductTransactionKind.MANAGED_ROLLBACK,
                ProductTransactionKind.MANAGED_REPAIR,
                ProductTransactionKind.MANAGED_UNINSTALL,
                -> transaction.recover(journal)

                ProductTransactionKind.EXTERNAL_ACTIVATE,
                ProductTransactionKind.EXTERNAL_ROLLBACK,
                ProductTransactionKind.EXTERNAL_REPAIR,
                ProductTransactionKind.EXTERNAL_UNINSTALL,
                -> {
                    // External transactions exist only on macOS, so such a journal elsewhere
                    // cannot be recovered here.
                    val external = checkNotNull(externalTransaction) {
                        "External transaction journal for ${journal.productId} cannot be recovered on this platform"
                    }
                    external.recover(journal)
                }
            }
        }
    }
}
