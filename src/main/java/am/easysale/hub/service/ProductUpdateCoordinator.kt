/*
 * Installs or updates a product from a published release catalog, and prepares the hub's own next
 * release. Each entry point fetches a channel's catalog, finds the single release for the product
 * and checks that its version is strictly newer than what is present. It then selects one package
 * per component for the platform target and builds a prepared release. Per-file manifest delivery
 * is used when it is configured and every package has a manifest; otherwise full packages are
 * downloaded. Installs are handed to the filesystem transaction, or to the external transaction
 * when an external bundle is detected, and preparation itself never reports progress above 64.
 */
package am.easysale.hub.service

import am.easysale.hub.core.HubOperationPhase
import am.easysale.hub.core.InstallationOrigin
import am.easysale.hub.core.PlatformTarget
import am.easysale.hub.core.ProductId
import am.easysale.hub.core.ProductRelease
import am.easysale.hub.core.ReleaseChannel
import am.easysale.hub.core.ReleasePackage
import am.easysale.hub.core.ReleasePackageSelector
import am.easysale.hub.core.SemanticVersion
import java.nio.file.Path

/**
 * Manifest delivery needs both fileManifestRepository and incrementalStager, and a detected
 * external bundle needs externalTransaction; the other collaborators are always used.
 */
class ProductUpdateCoordinator(private val catalogRepository: CatalogRepository, private val registry: InstallationRegistry, private val downloader: PackageDownloader, private val layout: ProductLayout, private val stager: ProductStager, private val transaction: FilesystemProductTransaction, private val target: PlatformTarget, private val fileManifestRepository: FileManifestRepository? = null, private val incrementalStager: IncrementalProductStager? = null, private val externalInstallationDetector: ExternalInstallationDetector = NoExternalInstallationDetector, private val externalTransaction: ExternalProductTransaction? = null) : ProductUpdateExecutor, HubSelfUpdateReleasePreparer {
    /**
     * Uses the STABLE channel and discards per-component byte progress.
     */
    override suspend fun installOrUpdate(productId: ProductId): ProductTransactionResult = installOrUpdateWithProgress(productId, ReleaseChannel.STABLE, { _, _ -> }, { _, _, _ -> })

    override suspend fun installOrUpdate(productId: ProductId, onProgress: (HubOperationPhase, Int) -> Unit): ProductTransactionResult = installOrUpdateWithProgress(productId, ReleaseChannel.STABLE, onProgress, { _, _, _ -> })

    /**
     * Takes a channel and reports only per-component byte progress (component id, downloaded,
     * total); phase progress is discarded.
     */
    suspend fun installOrUpdate(productId: ProductId, channel: ReleaseChannel, onProgress: (String, Long, Long) -> Unit = { _, _, _ -> }): ProductTransactionResult = installOrUpdateWithProgress(productId, channel, { _, _ -> }, onProgress)

    /**
     * Prepares but does not activate; activation is left to the caller. Throws if the catalog has
     * zero or several EASYSALE_HUB entries, or if the published version is not strictly newer than
     * currentVersion.
     */
    override suspend fun prepare(currentVersion: SemanticVersion, onProgress: (HubOperationPhase, Int) -> Unit): PreparedProductRelease {
        val productId = ProductId.EASYSALE_HUB
        onProgress(HubOperationPhase.DOWNLOADING, 2)
        val catalog = catalogRepository.fetch(ReleaseChannel.STABLE)
        val release = catalog.products.singleOrNull { it.productId == productId } ?: error("No release is published for $productId")
        require(release.version > currentVersion) { "Published Hub version ${release.version} is not newer than current version $currentVersion" }
        // Keyed by component id, so each later lookup by component.id finds the package chosen for
        // this target.
        val selectedPackages = release.components.associate { it.id to ReleasePackageSelector.select(component = it, target = target) }
        return if (canUseFileManifest(selectedPackages)) {
            prepareFromFileManifests(release = release, selectedPackages = selectedPackages, onProgress = onProgress)
        } else {
            prepareFromFullPackages(
                release = release,
                selectedPackages = selectedPackages,
                phaseProgress = onProgress,
                packageProgress = { _, _, _ -> },
            )
        }
    }

    private suspend fun installOrUpdateWithProgress(productId: ProductId, channel: ReleaseChannel, phaseProgress: (HubOperationPhase, Int) -> Unit, packageProgress: (String, Long, Long) -> Unit): ProductTransactionResult {
        phaseProgress(HubOperationPhase.DOWNLOADING, 2)
        val catalog = catalogRepository.fetch(channel)
        val release = catalog.products.singleOrNull { it.productId == productId } ?: error("No release is published for $productId")
        val state = registry.state()
        val installed = state.products.singleOrNull { it.productId == productId }
        // Only look for an external bundle when nothing is registered or the registration is external.
        val detectedExternal = if (installed == null || installed.installationOrigin == InstallationOrigin.EXTERNAL) {
            externalInstallationDetector.detect(productId)
        } else {
            null
        }
        // A registration marked external must match a detected bundle at the same normalized
        // absolute path, or the update stops before anything is downloaded.
        if (installed?.installationOrigin == InstallationOrigin.EXTERNAL) {
            val external = requireNotNull(detectedExternal) { "$productId is registered as an external installation but the trusted application bundle is missing" }
            val registeredPath = Path.of(requireNotNull(installed.installationPath) { "External installation path is missing" }).toAbsolutePath().normalize()
            require(external.applicationPath.toAbsolutePath().normalize() == registeredPath) { "Detected external installation path does not match the registered trusted path" }
        }
        // The version to beat comes from the detected bundle for external or unregistered products
        // and from the registry otherwise. For example, installed 1.2.0 against published 1.2.0
        // fails the check below because it must be strictly greater.
        val existingVersion = when {
            installed?.installationOrigin == InstallationOrigin.EXTERNAL -> detectedExternal?.version
            installed != null -> installed.currentVersion
            else -> detectedExternal?.version
        }
        require(existingVersion == null || release.version > existingVersion) {
            "Published version ${release.version} is not newer than installed version $existingVersion"
        }
        val selectedPackages = release.components.associate { it.id to ReleasePackageSelector.select(component = it, target = target) }
        // Any detected external bundle, registered or not, must use manifest delivery and the
        // external transaction; there is no fallback to full packages. A missing
        // externalTransaction is only found after the manifests have been fetched and staged.
        if (detectedExternal != null) {
            require(canUseFileManifest(selectedPackages)) { "External macOS migration requires signed FILE_MANIFEST delivery" }
            val externalPrepared = prepareFromFileManifests(release = release, selectedPackages = selectedPackages, onProgress = phaseProgress)
            val activator = requireNotNull(externalTransaction) { "External product transaction is not configured for $productId" }
            return activator.activate(prepared = externalPrepared, existing = detectedExternal, onProgress = phaseProgress)
        }
        val prepared = if (canUseFileManifest(selectedPackages)) {
            prepareFromFileManifests(release = release, selectedPackages = selectedPackages, onProgress = phaseProgress)
        } else {
            prepareFromFullPackages(release = release, selectedPackages = selectedPackages, phaseProgress = phaseProgress, packageProgress = packageProgress)
        }
        return transaction.activate(prepared = prepared, onProgress = phaseProgress)
    }

    /**
     * all() is true for an empty map, so a release with no components takes the manifest path
     * whenever both collaborators exist.
     */
    private fun canUseFileManifest(selectedPackages: Map<String, ReleasePackage>): Boolean = fileManifestRepository != null && incrementalStager != null && selectedPackages.values.all { it.fileManifest != null }

    private suspend fun prepareFromFileManifests(release: ProductRelease, selectedPackages: Map<String, ReleasePackage>, onProgress: (HubOperationPhase, Int) -> Unit): PreparedProductRelease {
        // These cannot fail when callers check canUseFileManifest first, as every caller here
        // does.
        val repository = requireNotNull(fileManifestRepository)
        val manifestStager = requireNotNull(incrementalStager)
        onProgress(HubOperationPhase.DOWNLOADING, 10)
        // One manifest is fetched per component, in release order, using a context that pins
        // product, version, component and the selected OS and architecture.
        val manifests = release.components.associate { component ->
            val packageInfo = selectedPackages.getValue(component.id)
            val reference = requireNotNull(packageInfo.fileManifest)
            val context = FileManifestContext(productId = release.productId, productVersion = release.version, componentId = component.id, operatingSystem = packageInfo.operatingSystem, architecture = packageInfo.architecture)
            component.id to repository.fetch(reference = reference, context = context)
        }
        // VERIFYING and STAGING are reported back to back, with no work between them.
        onProgress(HubOperationPhase.VERIFYING, 30)
        onProgress(HubOperationPhase.STAGING, 35)
        val prepared = manifestStager.prepare(release = release, manifestsByComponent = manifests) { processed, total ->
            val boundedTotal = total.coerceAtLeast(1L)
            onProgress(HubOperationPhase.STAGING, 35 + (processed.coerceAtMost(boundedTotal) * 29 / boundedTotal).toInt())
        }
        onProgress(HubOperationPhase.STAGING, 64)
        return prepared
    }

    private suspend fun prepareFromFullPackages(release: ProductRelease, selectedPackages: Map<String, ReleasePackage>, phaseProgress: (HubOperationPhase, Int) -> Unit, packageProgress: (String, Long, Long) -> Unit): PreparedProductRelease {
        // Holds the latest byte count per component, so each callback replaces that component's
        // value and the sum covers all components downloaded so far.
        val downloadedByComponent = linkedMapOf<String, Long>()
        // Declared sizes are summed and raised to 1 so that empty or zero-size releases do not
        // divide by zero.
        val totalBytes = selectedPackages.values.sumOf { it.sizeBytes }.coerceAtLeast(1L)
        phaseProgress(HubOperationPhase.DOWNLOADING, 5)
        val verifiedPackages = release.components.associate { component ->
            val packageInfo = selectedPackages.getValue(component.id)
            val path = layout.cacheDirectory(release.productId, release.version, component.id)
            val verified = downloader.downloadVerified(packageInfo, path) { downloaded, total ->
                downloadedByComponent[component.id] = downloaded
                packageProgress(component.id, downloaded, total)
                val aggregate = downloadedByComponent.values.sum()
                // Maps the aggregate onto 5..50. For example, 400 of 1000 bytes gives 5 +
                // 18000/1000 = 23. The cap keeps progress at 50 if downloads exceed the declared
                // sizes.
                phaseProgress(HubOperationPhase.DOWNLOADING, 5 + (aggregate.coerceAtMost(totalBytes) * 45 / totalBytes).toInt())
            }
            component.id to verified
        }
        phaseProgress(HubOperationPhase.VERIFYING, 55)
        phaseProgress(HubOperationPhase.STAGING, 60)
        // The stager gets the verified download results keyed by component id, in release
        // component order.
        val prepared = stager.prepare(release, verifiedPackages)
        phaseProgress(HubOperationPhase.STAGING, 64)
        return prepared
    }
}
