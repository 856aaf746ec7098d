package am.easysale.hub.service

import java.nio.file.Files

class FilesystemProductTransaction(
  private val layout: ProductLayout,
  private val registry: InstallationRegistry,
  private val runtime: ProductRuntimeController,
  private val journalStore: ProductTransactionJournalStore? = null,
) {
  // Recovers an interrupted managed transaction: decides whether it was committed, finishes
  // or undoes it on disk, and restores the registry and runtime afterwards.
  internal suspend fun recover(journal: ProductTransactionJournal) {
    require(
      journal.kind == ProductTransactionKind.MANAGED_ACTIVATE ||
        journal.kind == ProductTransactionKind.MANAGED_ROLLBACK ||
        journal.kind == ProductTransactionKind.MANAGED_REPAIR ||
        journal.kind == ProductTransactionKind.MANAGED_UNINSTALL
    ) {
      "Unsupported managed recovery kind: ${journal.kind}"
    }
    val store = requireNotNull(journalStore) { "Transaction recovery requires a journal store" }
    val paths = layout.paths(journal.productId)
    // A transaction counts as committed when its phase says so or when the registry already shows
    // the outcome, so it is finished forward instead of undone.
    if (isCommitted(journal)) {
      finishCommittedRecovery(journal, paths)
      store.complete(journal.productId)
      return
    }
    when (journal.kind) {
      ProductTransactionKind.MANAGED_ACTIVATE -> recoverManagedActivation(journal, paths)
      ProductTransactionKind.MANAGED_ROLLBACK -> recoverManagedRollback(journal, paths)
      ProductTransactionKind.MANAGED_REPAIR -> recoverManagedRepair(journal, paths)
      ProductTransactionKind.MANAGED_UNINSTALL -> recoverManagedUninstall(journal, paths)
      else -> error("Unsupported managed recovery kind")
    }
    // Only the undo path rewinds the registry and runtime; a committed recovery keeps the new
    // state.
    restoreRegistryState(journal.productId, journal.installedBefore)
    restoreRuntimeAfterRecovery(journal.productId, paths, journal.installedBefore)
    store.complete(journal.productId)
  }

  private suspend fun isCommitted(journal: ProductTransactionJournal): Boolean {
    if (journal.phase == ProductTransactionPhase.COMMITTED) return true
    val installed = registry.state().products.singleOrNull { product ->
      product.productId == journal.productId
    }
    return when (journal.kind) {
      ProductTransactionKind.MANAGED_ACTIVATE ->
        installed?.currentVersion == journal.targetVersion
      // A rollback swaps versions, e.g. before current 2, rollback 1: committed once the registry
      // shows current 1, rollback 2.
      ProductTransactionKind.MANAGED_ROLLBACK -> {
        val before = journal.installedBefore
        installed != null &&
          before != null &&
          installed.currentVersion == before.rollbackVersion &&
          installed.rollbackVersion == before.currentVersion
      }
      // Repair is never inferred from the registry; only a COMMITTED phase finishes it forward.
      ProductTransactionKind.MANAGED_REPAIR -> false
      ProductTransactionKind.MANAGED_UNINSTALL -> installed == null
      else -> false
    }
  }

  private suspend fun finishCommittedRecovery(
    journal: ProductTransactionJournal,
    paths: ProductPaths,
  ) {
    if (journal.kind == ProductTransactionKind.MANAGED_UNINSTALL) {
      // A committed uninstall has already moved both directories aside, so anything left here
      // fails recovery instead of being deleted.
      require(!Files.exists(paths.current)) { "Committed uninstall still has a current directory" }
      require(!Files.exists(paths.rollback)) { "Committed uninstall still has a rollback directory" }
      paths.uninstallCurrent.toFile().deleteRecursively()
      paths.uninstallRollback.toFile().deleteRecursively()
      paths.rollbackPrevious.toFile().deleteRecursively()
      paths.staging.toFile().deleteRecursively()
      return
    }
    require(Files.isDirectory(paths.current)) { "Committed product current directory is missing" }
    if (!runtime.isHealthy(journal.productId, paths.current)) {
      runtime.start(journal.productId, paths.current)
      // A failed health check throws before the journal is completed, so recovery runs again next
      // time.
      check(runtime.isHealthy(journal.productId, paths.current)) {
        "Committed product failed recovery health check"
      }
    }
    paths.rollbackPrevious.toFile().deleteRecursively()
    paths.staging.toFile().deleteRecursively()
  }

  private fun recoverManagedActivation(
    journal: ProductTransactionJournal,
    paths: ProductPaths,
  ) {
    val before = journal.installedBefore
    // Nothing was installed before, so every product directory is removed.
    if (before == null) {
      paths.current.toFile().deleteRecursively()
      paths.rollback.toFile().deleteRecursively()
      paths.rollbackPrevious.toFile().deleteRecursively()
      paths.staging.toFile().deleteRecursively()
      return
    }
    when (journal.phase) {
      ProductTransactionPhase.BEGIN,
      ProductTransactionPhase.MANAGED_ACTIVATE_MOVE_OLD_ROLLBACK,
      -> {
        // Only the old rollback may have moved; it goes back unless rollback was already refilled.
        if (Files.exists(paths.rollbackPrevious) && !Files.exists(paths.rollback)) {
          moveDirectory(paths.rollbackPrevious, paths.rollback)
        }
      }
      ProductTransactionPhase.MANAGED_ACTIVATE_MOVE_CURRENT -> {
        // Current must be restored first so rollback is empty again before rollbackPrevious moves
        // back into it.
        if (!Files.exists(paths.current) && Files.exists(paths.rollback)) {
          moveDirectory(paths.rollback, paths.current)
        }
        if (Files.exists(paths.rollbackPrevious) && !Files.exists(paths.rollback)) {
          moveDirectory(paths.rollbackPrevious, paths.rollback)
        }
      }
      ProductTransactionPhase.MANAGED_ACTIVATE_MOVE_STAGING,
      ProductTransactionPhase.MANAGED_ACTIVATE_START,
      ProductTransactionPhase.MANAGED_ACTIVATE_REGISTRY,
      -> {
        // Current now holds the new version, so it is dropped and each directory shifts back one
        // step.
        paths.current.toFile().deleteRecursively()
        if (Files.exists(paths.rollback)) moveDirectory(paths.rollback, paths.current)
        if (Files.exists(paths.rollbackPrevious)) {
          moveDirectory(paths.rollbackPrevious, paths.rollback)
        }
      }
      else -> Unit
    }
    paths.staging.toFile().deleteRecursively()
    // The directories must match the pre-transaction state before the registry is restored.
    check(filesystemMatchesInstalledState(paths, before)) {
      "Could not restore managed activation filesystem for ${journal.productId}"
    }
  }

}
