/*
 * Assembles the Hub Service for the platform the JVM is running on and returns the pieces callers
 * need. All Firebase-backed sources share one storage client, and their envelopes are checked
 * against the single trust anchor in the settings. All on-disk state sits under the configured
 * data root. The managed transaction, the registry and the macOS-only external transaction are
 * shared by the update, repair, rollback, uninstall and recovery paths. The only difference
 * between platforms is the IPC server: Windows gets a named pipe, and every other OS gets a Unix
 * socket.
 */
package am.easysale.hub.service

import am.easysale.hub.core.OperatingSystem
import am.easysale.hub.core.PlatformTarget
import am.easysale.hub.core.ProductId

/**
 * Composition of the Hub Service: builds and wires its components for the current platform.
 */
object HubServiceComposition {
    /**
     * Builds the runtime controller with the caller's shortcut scope instead of the ALL_USERS
     * default, then hands off to the detecting overload below.
     */
    fun createForCurrentPlatform(
        settings: HubServiceSettings,
        windowsShortcutScope: WindowsShortcutScope
    ): HubServiceComponents =
        createForCurrentPlatform(
            settings,
            runtimeController(settings, windowsShortcutScope)
        )

    /**
     * Creates its own storage client, so this repository shares no client with the one wired
     * inside createCommon.
     */
    fun createCatalogRepository(settings: HubServiceSettings): CatalogRepository {
        val storage = FirebaseStorageClient(settings.firebase)
        return SignedCatalogRepository(
            FirebaseCatalogEnvelopeSource(storage, settings.catalogObjectPath),
            settings.trustAnchor
        )
    }

    /**
     * Like createCatalogRepository, this uses a fresh storage client and the same trust anchor,
     * but reads the products object path instead.
     */
    fun createProductDirectoryRepository(
        settings: HubServiceSettings
    ): ProductDirectoryRepository {
        val storage = FirebaseStorageClient(settings.firebase)
        return SignedProductDirectoryRepository(
            FirebaseProductDirectoryEnvelopeSource(
                storage,
                settings.productsObjectPath
            ),
            settings.trustAnchor
        )
    }

    /**
     * The default runtime controller detects the platform on its own, separately from the
     * detection in this method's body.
     */
    fun createForCurrentPlatform(
        settings: HubServiceSettings,
        runtimeController: ProductRuntimeController = runtimeController(settings)
    ): HubServiceComponents {
        val target = JvmPlatformDetector.current()
        return when (target.operatingSystem) {
            // Only WINDOWS is matched explicitly, so macOS, Linux and any other OS value all take
            // the Unix-socket branch.
            OperatingSystem.WINDOWS -> createWindows(settings, runtimeController, target)
            else -> {
                createUnix(settings, runtimeController, target)
            }
        }
    }

    /**
     * Fails with IllegalArgumentException from require when called on Windows; otherwise it
     * behaves like the detecting overload on a non-Windows host.
     */
    fun createUnix(
        settings: HubServiceSettings,
        runtimeController: ProductRuntimeController = runtimeController(settings)
    ): HubServiceComponents {
        val target = JvmPlatformDetector.current()
        require(target.operatingSystem != OperatingSystem.WINDOWS) {
            "Unix Hub Service composition cannot run on Windows"
        }
        return createUnix(settings, runtimeController, target)
    }

    /**
     * This is the mirror of createUnix: require rejects every non-Windows host before anything is
     * built.
     */
    fun createWindows(
        settings: HubServiceSettings,
        runtimeController: ProductRuntimeController = runtimeController(settings)
    ): HubServiceComponents {
        val target = JvmPlatformDetector.current()
        require(target.operatingSystem == OperatingSystem.WINDOWS) {
            "Windows Hub Service composition can run only on Windows"
        }
        return createWindows(settings, runtimeController, target)
    }

    /**
     * Takes an already-detected target so that the public entry points detect the platform only
     * once before wiring.
     */
    private fun createUnix(
        settings: HubServiceSettings,
        runtimeController: ProductRuntimeController,
        target: PlatformTarget
    ): HubServiceComponents =
        createCommon(settings, runtimeController, target) { handler ->
            UnixSocketHubServer(settings.socketPath, handler)
        }

    private fun createWindows(
        settings: HubServiceSettings,
        runtimeController: ProductRuntimeController,
        target: PlatformTarget
    ): HubServiceComponents =
        createCommon(settings, runtimeController, target) { handler ->
            WindowsNamedPipeHubServer(settings.namedPipeId, handler)
        }

    /**
     * The serverFactory is applied last, after the command handler exists, so the
     * platform-specific server wraps the fully wired handler.
     */
    private fun createCommon(
        settings: HubServiceSettings,
        runtimeController: ProductRuntimeController,
        target: PlatformTarget,
        serverFactory: (HubCommandHandler) -> HubIpcServer
    ): HubServiceComponents {
        val storage = FirebaseStorageClient(settings.firebase)
        val catalogRepository = SignedCatalogRepository(
            FirebaseCatalogEnvelopeSource(storage, settings.catalogObjectPath),
            settings.trustAnchor
        )
        val productDirectoryRepository = SignedProductDirectoryRepository(
            FirebaseProductDirectoryEnvelopeSource(
                storage,
                settings.productsObjectPath
            ),
            settings.trustAnchor
        )
        // Icons are cached under dataRoot/cache/product-icons and fetched through the shared
        // storage client.
        val productIconResolver = VerifiedProductIconCache(
            root = settings.dataRoot.resolve("cache/product-icons"),
            source = FirebaseProductIconContentSource(storage)
        )
        // Installation state is one JSON file that is read and written by the coordinators, the
        // scheduler and the Windows shortcut pass in afterListen.
        val registry = FileInstallationRegistry(settings.dataRoot.resolve("state.json"))
        val layout = ProductLayout(settings.dataRoot.resolve("products"))
        val journalStore = ProductTransactionJournalStore(
            settings.dataRoot.resolve("transactions")
        )
        val contentSource = FirebasePackageContentSource(storage)
        val packageDownloader = PackageDownloader(contentSource)
        val fileManifestRepository = SignedFileManifestRepository(
            FirebaseFileManifestEnvelopeSource(storage),
            settings.trustAnchor
        )
        // Incremental staging keeps content-addressed blobs in the layout's blob cache directory.
        // It fetches them through the same content source that the full-package downloader uses.
        val incrementalStager = IncrementalProductStager(
            layout = layout,
            blobs = ContentAddressedBlobCache(
                layout.blobCacheDirectory(),
                contentSource
            )
        )
        val fileTreeStager = ProductStager(layout)
        // Only macOS gets a real detector; every other OS gets the no-op object, so external
        // installs are never detected there.
        val externalDetector: ExternalInstallationDetector =
            if (target.operatingSystem == OperatingSystem.MACOS) {
                MacOsExternalInstallationDetector()
            } else {
                NoExternalInstallationDetector
            }
        // On non-macOS this is null. The update, repair, rollback, uninstall and recovery
        // components all receive null for their external role, so only managed installs are
        // handled there.
        val externalTransaction = if (target.operatingSystem == OperatingSystem.MACOS) {
            MacOsExternalApplicationTransaction(layout, registry, journalStore = journalStore)
        } else {
            null
        }
        // This single transaction instance is passed to the update coordinator, both rollback and
        // repair, uninstall and recovery. That way all of them use the same registry, layout and
        // journal directory.
        val transaction = FilesystemProductTransaction(
            layout = layout,
            registry = registry,
            runtime = runtimeController,
            journalStore = journalStore
        )
        val updateCoordinator = ProductUpdateCoordinator(
            catalogRepository = catalogRepository,
            registry = registry,
            downloader = packageDownloader,
            layout = layout,
            stager = fileTreeStager,
            transaction = transaction,
            target = target,
            fileManifestRepository = fileManifestRepository,
            incrementalStager = incrementalStager,
            externalInstallationDetector = externalDetector,
            externalTransaction = externalTransaction
        )
        // Created unbound here. The command handler only captures its schedule reference, and the
        // actual shutdown target is bound after the service process exists.
        val selfUpdateShutdown = HubSelfUpdateShutdownCoordinator()
        val selfUpdateExecutor = DefaultHubSelfUpdateExecutor(
            dataRoot = settings.dataRoot,
            releasePreparer = updateCoordinator,
            planPublisher = HubSelfUpdatePlanPublisher(settings.dataRoot),
            runtimeResolver = SystemHubSelfUpdateRuntimeResolver(),
            handoffLauncher = SystemHubBootstrapHandoffLauncher()
        )
        val rollbackCoordinator = ProductRollbackCoordinator(
            registry = registry,
            managedTransaction = transaction,
            externalRollbackExecutor = externalTransaction
        )
        val repairCoordinator = ProductRepairCoordinator(
            catalogRepository = catalogRepository,
            registry = registry,
            downloader = packageDownloader,
            layout = layout,
            stager = fileTreeStager,
            managedTransaction = transaction,
            target = target,
            fileManifestRepository = fileManifestRepository,
            incrementalStager = incrementalStager,
            externalInstallationDetector = externalDetector,
            externalRepairExecutor = externalTransaction
        )
        val uninstallCoordinator = ProductUninstallCoordinator(
            registry = registry,
            managedTransaction = transaction,
            externalUninstallExecutor = externalTransaction
        )
        // This one settings store is read by both the command handler and the automatic update
        // scheduler.
        val automaticUpdateSettings = ResourceAutomaticUpdateSettingsStore()
        val commandHandler = DefaultHubCommandHandler(
            catalogRepository = catalogRepository,
            productDirectoryRepository = productDirectoryRepository,
            productIconResolver = productIconResolver,
            registry = registry,
            updateExecutor = updateCoordinator,
            selfUpdateExecutor = selfUpdateExecutor,
            repairExecutor = repairCoordinator,
            rollbackExecutor = rollbackCoordinator,
            uninstallExecutor = uninstallCoordinator,
            externalInstallationDetector = externalDetector,
            automaticUpdateSettings = automaticUpdateSettings,
            onSelfUpdateHandoffAcknowledged = selfUpdateShutdown::schedule
        )
        // Runs in beforeListen, so interrupted transactions journaled under dataRoot/transactions
        // are recovered before the server accepts any command.
        val recovery = ProductTransactionRecovery(
            journalStore = journalStore,
            transaction = transaction,
            externalTransaction = externalTransaction
        )
        // The scheduler issues its work through the same commandHandler that serves IPC clients,
        // rather than calling the coordinators directly.
        val automaticUpdateScheduler = AutomaticUpdateScheduler(
            settings = automaticUpdateSettings,
            catalogRepository = catalogRepository,
            registry = registry,
            handler = commandHandler,
            externalInstallationDetector = externalDetector
        )
        val server = serverFactory(commandHandler)
        val serviceProcess = HubServiceProcess(
            ipcServer = server,
            beforeListen = { recovery.recoverAll() },
            afterListen = {
                // On Windows, reconciles the shortcuts of the public products in sequence (failures
                // while removing integrations are ignored) and only then starts the update
                // scheduler.
                if (runtimeController is WindowsProductRuntimeController) {
                    // The set holds installed product IDs for membership tests. For example, if
                    // only one public product is installed, that one gets its shortcut reconciled
                    // and every other public product has its integration removed. Exceptions from
                    // reconcileShortcut are not caught, so they leave the lambda before the
                    // scheduler starts.
                    val installedProductIds = registry.state().products
                        .map { installedProduct -> installedProduct.productId }
                        .toSet()
                    ProductId.publicProducts.forEach { productId ->
                        if (productId in installedProductIds) {
                            runtimeController.reconcileShortcut(productId)
                        } else {
                            runCatching {
                                runtimeController.removeIntegration(productId)
                            }
                        }
                    }
                }
                automaticUpdateScheduler.start()
            },
            afterClose = {
                // The scheduler closes before the shared command handler.
                automaticUpdateScheduler.close()
                commandHandler.close()
            }
        )
        // Bound only after the service process exists, because the process needs the command
        // handler, which already holds selfUpdateShutdown::schedule. This closes that cycle without
        // building the process first.
        selfUpdateShutdown.bind(serviceProcess::close)

        // Only the repositories, registry, handler and process are exposed; the coordinators stay
        // reachable only through the command handler.
        return HubServiceComponents(
            catalogRepository = catalogRepository,
            productDirectoryRepository = productDirectoryRepository,
            registry = registry,
            commandHandler = commandHandler,
            process = serviceProcess
        )
    }

    /**
     * The test-runtime flag is checked first, so it wins even on Windows. In that case the Windows
     * shortcut pass in afterListen is skipped, because the controller is not a
     * WindowsProductRuntimeController.
     */
    private fun runtimeController(
        settings: HubServiceSettings,
        windowsShortcutScope: WindowsShortcutScope = WindowsShortcutScope.ALL_USERS
    ): ProductRuntimeController {
        return when {
            settings.allowFilesystemTestRuntime -> FilesystemTestRuntimeController()
            JvmPlatformDetector.current().operatingSystem == OperatingSystem.WINDOWS -> {
                // This builds its own ProductLayout on dataRoot/products, the same path that
                // createCommon uses, rather than sharing that instance.
                WindowsProductRuntimeController(
                    layout = ProductLayout(settings.dataRoot.resolve("products")),
                    specs = TrustedWindowsRuntimeSpecs,
                    shortcuts = SystemWindowsProductShortcutManager(
                        scope = windowsShortcutScope
                    )
                )
            }
            else -> UnavailableProductRuntimeController()
        }
    }
}
