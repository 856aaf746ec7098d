/*
 * Answers hub commands by combining the stable-channel catalog, the product directory, the
 * installation registry and an external-installation detector, either returning a status snapshot
 * or starting a background operation. Read-only commands build status through the shared status()
 * function, which turns a registry entry, a detected external copy and a catalog release into one
 * state. Install, update, repair, rollback and uninstall share a guard order: reject if the
 * product already has an active operation, confirm it is published, refuse unsupported
 * self-operations for the Hub's own id, check the registry, then hand an executor lambda to the
 * operation manager. The operation manager's busy flag feeds both those guards and the BUSY state.
 * afterResponse runs after a response exists, and close() shuts the manager down.
 */
package am.easysale.hub.service

import am.easysale.hub.core.AutomaticUpdateMode
import am.easysale.hub.core.HubCommand
import am.easysale.hub.core.HubOperationPhase
import am.easysale.hub.core.HubProductDefinition
import am.easysale.hub.core.HubResult
import am.easysale.hub.core.InstallationOrigin
import am.easysale.hub.core.InstallationState
import am.easysale.hub.core.InstalledProduct
import am.easysale.hub.core.ProductId
import am.easysale.hub.core.ProductRelease
import am.easysale.hub.core.ProductStatus
import am.easysale.hub.core.ReleaseChannel
import am.easysale.hub.core.SemanticVersion

/**
 * Only the catalog, directory, icon, registry and update executor dependencies are required; the
 * other executors and the detector default to objects declared elsewhere, so the matching commands
 * can be built without them.
 */
internal class DefaultHubCommandHandler(
    private val catalogRepository: CatalogRepository,
    private val productDirectoryRepository: ProductDirectoryRepository,
    private val productIconResolver: ProductIconResolver,
    private val registry: InstallationRegistry,
    private val updateExecutor: ProductUpdateExecutor,
    private val selfUpdateExecutor: HubSelfUpdateExecutor = UnconfiguredSelfUpdateExecutor,
    private val repairExecutor: ProductRepairExecutor = UnconfiguredRepairExecutor,
    private val rollbackExecutor: ProductRollbackExecutor = UnconfiguredRollbackExecutor,
    private val uninstallExecutor: ProductUninstallExecutor = UnconfiguredUninstallExecutor,
    private val externalInstallationDetector: ExternalInstallationDetector = NoExternalInstallationDetector,
    private val automaticUpdateSettings: AutomaticUpdateSettingsStore = object : AutomaticUpdateSettingsStore {
        override fun load(): AutomaticUpdateMode = AutomaticUpdateMode.OFF
    },
    private val onSelfUpdateHandoffAcknowledged: () -> Unit = {},
    private val operationManager: HubOperationManager = HubOperationManager()
) : HubCommandHandler, AutoCloseable {
    // The when is exhaustive over HubCommand, so adding a command variant does not compile until
    // it is routed here.
    override suspend fun execute(command: HubCommand): HubResult = when (command) {
        HubCommand.ListProducts -> listProducts()
        is HubCommand.CheckUpdate -> checkUpdate(command.productId)
        is HubCommand.CheckClientUpdate -> checkClientUpdate(command.productId, command.currentVersion)
        HubCommand.GetAutomaticUpdateSettings -> automaticUpdateSettings()
        is HubCommand.SetAutomaticUpdateMode -> automaticUpdatePolicyLocked()
        is HubCommand.AcknowledgeSelfUpdateHandoff -> acknowledgeSelfUpdateHandoff(command.operationId)
        is HubCommand.GetOperation -> operationManager.result(command.operationId)
        is HubCommand.Install -> install(command.productId)
        is HubCommand.Update -> update(command.productId)
        is HubCommand.Repair -> repair(command.productId)
        is HubCommand.Rollback -> rollback(command.productId)
        is HubCommand.Uninstall -> uninstall(command.productId)
    }

    // Runs after the response for a command has been produced, so the handoff callback fires only
    // once the client has its acknowledgement result.
    override fun afterResponse(command: HubCommand, result: HubResult) {
        val acknowledged = command as? HubCommand.AcknowledgeSelfUpdateHandoff ?: return
        val status = result as? HubResult.OperationStatusResult ?: return
        val operation = status.operation
        // All three checks must hold, which in practice means acknowledgeSelfUpdateHandoff
        // returned OperationStatusResult rather than a Failure for this operation id.
        if (
            operation.operationId == acknowledged.operationId &&
            operation.productId == ProductId.EASYSALE_HUB &&
            operation.phase == HubOperationPhase.DONE
        ) {
            onSelfUpdateHandoffAcknowledged()
        }
    }

    // Builds one status per listed product; every entry shares one catalog fetch, one directory
    // fetch and one registry read.
    private suspend fun listProducts(): HubResult {
        val catalog = catalogRepository.fetch(ReleaseChannel.STABLE)
        val directory = productDirectoryRepository.fetch()
        // associateBy keeps the last entry when an id repeats, unlike the singleOrNull lookups
        // elsewhere, which treat a repeated id as absent.
        val installed = registry.state().products.associateBy { it.productId }
        val releases = catalog.products.associateBy { it.productId }
        // The Hub is always listed first at order 0 and any directory entry with its id is
        // dropped; a directory product also at order 0 sorts next to it by the id's value string.
        val products = (
            listOf(HubProductDefinition(ProductId.EASYSALE_HUB, "Northwind Hub", 0)) +
                directory.products.filter { it.productId != ProductId.EASYSALE_HUB }
            ).sortedWith(compareBy({ it.displayOrder }, { it.productId.value }))
        val statuses = products.map { product ->
            val productId = product.productId
            val managedInstallation = installed[productId]
            // The detector is consulted only when the registry has no entry or marks it EXTERNAL,
            // so Hub-managed installs never trigger detection.
            val externalInstallation = if (managedInstallation == null || managedInstallation.installationOrigin == InstallationOrigin.EXTERNAL) {
                externalInstallationDetector.detect(productId)
            } else {
                null
            }
            val iconFilePath = resolveIcon(product)
            status(product, iconFilePath, managedInstallation, externalInstallation, releases[productId])
        }
        return HubResult.ProductList(statuses)
    }

    // Same status assembly as listProducts for one product; an unpublished id throws from
    // requirePublishedProduct instead of returning a Failure.
    private suspend fun checkUpdate(productId: ProductId): HubResult {
        val product = requirePublishedProduct(productId)
        val catalog = catalogRepository.fetch(ReleaseChannel.STABLE)
        // singleOrNull yields null when the catalog has no release or more than one for this id,
        // and status() then reports no target version.
        val release = catalog.products.singleOrNull { it.productId == productId }
        val installation = registry.state().products.singleOrNull { it.productId == productId }
        val externalInstallation = if (installation == null || installation.installationOrigin == InstallationOrigin.EXTERNAL) {
            externalInstallationDetector.detect(productId)
        } else {
            null
        }
        val iconFilePath = resolveIcon(product)
        return HubResult.ProductStatusResult(
            status(product, iconFilePath, installation, externalInstallation, release)
        )
    }

    // Compares a version the client reports with the stable release, for example current 2.0.0 and
    // release 2.1.0 give target 2.1.0, while release 2.0.0 or older drops the release so target
    // and policy are null.
    private suspend fun checkClientUpdate(
        productId: ProductId,
        currentVersion: SemanticVersion
    ): HubResult {
        requirePublishedProduct(productId)
        val release = catalogRepository.fetch(ReleaseChannel.STABLE).products.singleOrNull {
            it.productId == productId
        }?.takeIf { release -> release.version > currentVersion }
        return HubResult.UpdateAdvisory(
            productId = productId,
            currentVersion = currentVersion,
            targetVersion = release?.version,
            updatePolicy = release?.updatePolicy
        )
    }

    private fun automaticUpdateSettings(): HubResult =
        HubResult.AutomaticUpdateSettingsResult(automaticUpdateSettings.load())

    private fun automaticUpdatePolicyLocked(): HubResult = HubResult.Failure(
        code = "AUTOMATIC_UPDATE_POLICY_LOCKED",
        message = "Automatic update policy is controlled by the Hub owner configuration."
    )

    // Succeeds only for a finished Hub operation; the returned OperationStatusResult is what lets
    // afterResponse invoke the handoff callback.
    private fun acknowledgeSelfUpdateHandoff(operationId: String): HubResult {
        val operation = operationManager.status(operationId)
            ?: return HubResult.Failure(
                code = "OPERATION_NOT_FOUND",
                message = "Hub operation was not found: $operationId"
            )
        // An operation for another product, or a Hub operation still running or failed, is refused
        // without touching the callback.
        if (
            operation.productId != ProductId.EASYSALE_HUB ||
            operation.phase != HubOperationPhase.DONE
        ) {
            return HubResult.Failure(
                code = "SELF_UPDATE_HANDOFF_NOT_READY",
                message = "Hub self-update handoff is not ready for acknowledgement"
            )
        }
        return HubResult.OperationStatusResult(operation)
    }

    // Refuses the Hub's own id before the published check, so no directory fetch happens for it.
    private suspend fun install(productId: ProductId): HubResult {
        busyFailure(productId)?.let { return it }
        if (productId == ProductId.EASYSALE_HUB) {
            return HubResult.Failure(
                code = "ALREADY_INSTALLED",
                message = "Northwind Hub is the running Hub application"
            )
        }
        requirePublishedProduct(productId)
        // A registry entry of any origin, including EXTERNAL, blocks install; a repeated entry
        // makes singleOrNull null and lets install proceed.
        if (registry.state().products.singleOrNull { it.productId == productId } != null) {
            return HubResult.Failure("ALREADY_INSTALLED", "$productId is already installed")
        }
        // A copy found outside Hub management also blocks install, and its detected version goes
        // into the message.
        externalInstallationDetector.detect(productId)?.let { detected ->
            return HubResult.Failure(
                code = "EXTERNAL_INSTALLATION",
                message = "$productId ${detected.version} is already installed outside Hub management"
            )
        }
        // operationManager.start returns at once with the operation handle; failureCode labels the
        // result if the executor fails.
        return operationManager.start(
            productId = productId,
            failureCode = "INSTALL_FAILED"
        ) { report ->
            updateExecutor.installOrUpdate(productId, report).toOperationCompletion()
        }
    }

    // The Hub's own id skips all installation checks and goes straight to the self-update
    // executor.
    private suspend fun update(productId: ProductId): HubResult {
        busyFailure(productId)?.let { return it }
        requirePublishedProduct(productId)
        if (productId == ProductId.EASYSALE_HUB) {
            return operationManager.start(
                productId = productId,
                failureCode = "HUB_SELF_UPDATE_FAILED"
            ) { report ->
                HubOperationCompletion(selfUpdateExecutor.update(report))
            }
        }
        val installation = registry.state().products.singleOrNull { it.productId == productId }
        val externalInstallation = if (installation == null || installation.installationOrigin == InstallationOrigin.EXTERNAL) {
            externalInstallationDetector.detect(productId)
        } else {
            null
        }
        // Update requires either a registry entry or a detected external copy; a detected copy
        // alone is enough, so unregistered external installs can be updated.
        if (installation == null && externalInstallation == null) {
            return HubResult.Failure("NOT_INSTALLED", "$productId is not installed")
        }
        // An entry registered as EXTERNAL whose application is no longer detected is refused
        // instead of being reinstalled.
        if (installation?.installationOrigin == InstallationOrigin.EXTERNAL && externalInstallation == null) {
            return HubResult.Failure(
                code = "EXTERNAL_INSTALLATION_MISSING",
                message = "$productId is registered as an external installation but the application is missing or no longer matches its trusted identity"
            )
        }
        return operationManager.start(
            productId = productId,
            failureCode = "UPDATE_FAILED"
        ) { report ->
            updateExecutor.installOrUpdate(productId, report).toOperationCompletion()
        }
    }

    // Repair only needs a registry entry of any origin; detection is not consulted.
    private suspend fun repair(productId: ProductId): HubResult {
        busyFailure(productId)?.let { return it }
        requirePublishedProduct(productId)
        if (productId == ProductId.EASYSALE_HUB) {
            return HubResult.Failure(
                code = "SELF_OPERATION_UNSUPPORTED",
                message = "Northwind Hub repair is handled by the Bootstrap self-update boundary"
            )
        }
        // The entry is captured here and its id reused inside the lambda, which runs after this
        // method returns.
        val installed = registry.state().products.singleOrNull { it.productId == productId }
            ?: return HubResult.Failure("NOT_INSTALLED", "$productId is not installed")
        return operationManager.start(
            productId = productId,
            failureCode = "REPAIR_FAILED"
        ) { report ->
            repairExecutor.repair(installed.productId, report).toOperationCompletion()
        }
    }

    // Rollback needs a registry entry that records a rollback version.
    private suspend fun rollback(productId: ProductId): HubResult {
        busyFailure(productId)?.let { return it }
        requirePublishedProduct(productId)
        if (productId == ProductId.EASYSALE_HUB) {
            return HubResult.Failure(
                code = "SELF_OPERATION_UNSUPPORTED",
                message = "Northwind Hub rollback is owned by the Bootstrap recovery transaction"
            )
        }
        val installed = registry.state().products.singleOrNull { it.productId == productId }
            ?: return HubResult.Failure("NOT_INSTALLED", "$productId is not installed")
        // Checked up front so an operation is never started with nothing to roll back to.
        if (installed.rollbackVersion == null) {
            return HubResult.Failure("NO_ROLLBACK", "No rollback version is available for $productId")
        }
        return operationManager.start(
            productId = productId,
            failureCode = "ROLLBACK_FAILED"
        ) { report ->
            rollbackExecutor.rollback(productId, report).toOperationCompletion()
        }
    }

    // Uninstall only checks the registry, so a copy that is merely detected cannot be removed this
    // way.
    private suspend fun uninstall(productId: ProductId): HubResult {
        busyFailure(productId)?.let { return it }
        requirePublishedProduct(productId)
        if (productId == ProductId.EASYSALE_HUB) {
            return HubResult.Failure(
                code = "SELF_OPERATION_UNSUPPORTED",
                message = "Northwind Hub cannot uninstall itself"
            )
        }
        if (registry.state().products.singleOrNull { it.productId == productId } == null) {
            return HubResult.Failure("NOT_INSTALLED", "$productId is not installed")
        }
        return operationManager.start(
            productId = productId,
            failureCode = "UNINSTALL_FAILED"
        ) { report ->
            uninstallExecutor.uninstall(productId, report)
            // The uninstall result is not converted; completion is reported without extra data
            // once the executor returns.
            HubOperationCompletion()
        }
    }

    // Derives one ProductStatus; a busy operation outranks every other state.
    private fun status(
        product: HubProductDefinition,
        iconFilePath: String?,
        installed: InstalledProduct?,
        external: ExternalInstallation?,
        release: ProductRelease?
    ): ProductStatus {
        val productId = product.productId
        // The Hub itself is always installed; its running version is compared with the catalog.
        if (productId == ProductId.EASYSALE_HUB) {
            // For the Hub there is no registry lookup: the version comes from hubCurrentVersion(),
            // origin is always HUB_MANAGED and there is never a rollback version.
            val currentVersion = hubCurrentVersion()
            val state = when {
                operationManager.isBusy(productId) -> InstallationState.BUSY
                // Running 1.4.0 with catalog 1.5.0 gives UPDATE_AVAILABLE; catalog 1.4.0 or older,
                // or no release, gives INSTALLED.
                release != null && release.version > currentVersion -> InstallationState.UPDATE_AVAILABLE
                else -> InstallationState.INSTALLED
            }
            return ProductStatus(
                productId = productId,
                state = state,
                currentVersion = currentVersion,
                targetVersion = release?.version,
                rollbackVersion = null,
                displayName = product.displayName,
                displayOrder = product.displayOrder,
                iconFilePath = iconFilePath,
                installationOrigin = InstallationOrigin.HUB_MANAGED,
                externalDefinitionAvailable = false
            )
        }
        // For EXTERNAL entries the registry's stored version is ignored and the detected version
        // is used, so a vanished external copy has no current version.
        val registeredAsExternal = installed?.installationOrigin == InstallationOrigin.EXTERNAL
        val currentVersion = when {
            registeredAsExternal -> external?.version
            installed != null -> installed.currentVersion
            else -> external?.version
        }
        // Order matters: BROKEN is tested before NOT_INSTALLED because an EXTERNAL entry with no
        // detected copy also has a null version. For example, registered 3.0.0 with release 3.1.0
        // gives UPDATE_AVAILABLE.
        val state = when {
            operationManager.isBusy(productId) -> InstallationState.BUSY
            registeredAsExternal && external == null -> InstallationState.BROKEN
            currentVersion == null -> InstallationState.NOT_INSTALLED
            release != null && release.version > currentVersion -> InstallationState.UPDATE_AVAILABLE
            else -> InstallationState.INSTALLED
        }
        // Origin falls back to EXTERNAL when only a detected copy exists, and
        // externalDefinitionAvailable is true only in that unregistered-but-detected case.
        return ProductStatus(
            productId = productId,
            state = state,
            currentVersion = currentVersion,
            targetVersion = release?.version,
            rollbackVersion = installed?.rollbackVersion,
            displayName = product.displayName,
            displayOrder = product.displayOrder,
            iconFilePath = iconFilePath,
            installationOrigin = installed?.installationOrigin
                ?: external?.let { InstallationOrigin.EXTERNAL },
            externalDefinitionAvailable = installed == null && external != null
        )
    }

    // The Hub's id resolves to a fixed definition without fetching; any other id absent from the
    // directory, or listed more than once, throws IllegalArgumentException, which propagates out
    // of execute.
    private suspend fun requirePublishedProduct(productId: ProductId): HubProductDefinition {
        if (productId == ProductId.EASYSALE_HUB) {
            return HubProductDefinition(ProductId.EASYSALE_HUB, "Northwind Hub", displayOrder = 0)
        }
        val directory = productDirectoryRepository.fetch()
        return directory.products.singleOrNull { it.productId == productId }
            ?: throw IllegalArgumentException("Product is not exposed through the public Hub API: $productId")
    }

    // A failing icon lookup leaves the product without an icon.
    private suspend fun resolveIcon(product: HubProductDefinition): String? =
        runCatching { productIconResolver.resolve(product) }.getOrNull()

    // Returns a PRODUCT_BUSY failure when the product has an active operation, or null so callers
    // can continue with ?.let.
    private fun busyFailure(productId: ProductId): HubResult.Failure? =
        if (operationManager.isBusy(productId)) {
            HubResult.Failure(
                code = "PRODUCT_BUSY",
                message = "$productId already has an active Hub operation"
            )
        } else {
            null
        }

    private fun notImplemented(operation: String, productId: ProductId): HubResult = HubResult.Failure(
        code = "NOT_IMPLEMENTED",
        message = "$operation is not implemented yet for $productId"
    )

    // Closing the handler closes only its operation manager; the other dependencies are left to
    // their owners.
    override fun close() {
        operationManager.close()
    }
}
