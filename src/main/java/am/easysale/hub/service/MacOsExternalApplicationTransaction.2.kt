package am.easysale.hub.service

import am.easysale.hub.core.HubOperationPhase
import am.easysale.hub.core.MacOsTrustedApplicationSpec
import am.easysale.hub.core.ProductId

/**
 * One object serves activation, rollback, repair and uninstall; only layout and registry must be
 * given, the other collaborators have defaults and journalStore defaults to null.
 */
class MacOsExternalApplicationTransaction(
    private val layout: ProductLayout,
    private val registry: InstallationRegistry,
    private val bundleLocator: MacOsStagedBundleLocator = MacOsStagedBundleLocator(),
    private val fileOperations: MacOsBundleFileOperations = PrivilegeAwareMacOsBundleFileOperations(),
    private val runtime: MacOsApplicationRuntime = SystemMacOsApplicationRuntime(),
    private val bundleSpecResolver: (ProductId) -> MacOsTrustedApplicationSpec =
        MacOsProductBundleResolver(MacOsProductBundles),
    private val journalStore: ProductTransactionJournalStore? = null,
) : ExternalProductTransaction, ExternalProductRollbackExecutor, ExternalProductRepairExecutor,
    ExternalProductUninstallExecutor {
    /**
     * Interface entry point; forwards to the overload and passes activatePhaseCallback as the
     * phase callback.
     */
    override suspend fun activate(
        prepared: PreparedProductRelease,
        existing: ExternalInstallation,
    ): ProductTransactionResult =
        activate(
            prepared = prepared,
            existing = existing,
            phaseCallback = ::activatePhaseCallback,
        )

}
