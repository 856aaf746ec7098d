/*
 * Repairs an installed product by fetching the STABLE catalog release that matches the installed
 * or detected version and picking a package for each component for the platform target. Managed
 * installations are prepared through incremental file-manifest staging, or through full package
 * downloads when manifests can't be used, and the prepared release is then handed to the
 * filesystem transaction. External installations must have file manifests and a detected path that
 * matches the registered one, and they go to the external executor. Progress is reported as a
 * phase and a percentage, and both preparation paths end at 64 before the repair step takes over.
 */
package am.easysale.hub.service

import am.easysale.hub.core.ComponentFileManifest
import am.easysale.hub.core.HubOperationPhase
import am.easysale.hub.core.InstallationOrigin
import am.easysale.hub.core.PlatformTarget
import am.easysale.hub.core.ProductId
import am.easysale.hub.core.ProductRelease
import am.easysale.hub.core.ReleaseChannel
import am.easysale.hub.core.ReleasePackage
import am.easysale.hub.core.ReleasePackageSelector
import java.nio.file.Path

class ProductRepairCoordinator(
    private val catalogRepository: CatalogRepository,
    private val registry: InstallationRegistry,
    private val downloader: PackageDownloader,
    private val layout: ProductLayout,
    private val stager: ProductStager,
    private val managedTransaction: FilesystemProductTransaction,
    private val target: PlatformTarget,
    private val fileManifestRepository: FileManifestRepository? = null,
    private val incrementalStager: IncrementalProductStager? = null,
    private val externalInstallationDetector: ExternalInstallationDetector =
        NoExternalInstallationDetector,
    private val externalRepairExecutor: ExternalProductRepairExecutor? = null,
) : ProductRepairExecutor {
    override suspend fun repair(
        productId: ProductId,
        onProgress: (HubOperationPhase, Int) -> Unit,
    ): ProductTransactionResult {
        // singleOrNull also returns null when the registry holds two entries for the product, so
        // duplicates fail here just as a missing product does.
        val installed = checkNotNull(registry.state().products.singleOrNull { it.productId == productId }) {
            "$productId is not installed"
        }
        // Detection runs only for EXTERNAL installations; a version it detects takes precedence
        // over the version in the registry.
        val externalInstallation = installed.takeIf {
            it.installationOrigin == InstallationOrigin.EXTERNAL
        }?.let { externalInstallationDetector.detect(productId) }
        val requestedVersion = externalInstallation?.version ?: installed.currentVersion
        val release = checkNotNull(
            catalogRepository.fetch(ReleaseChannel.STABLE).products.singleOrNull {
                it.productId == productId
            },
        ) { "No signed repair release is published for $productId" }
        // Repair only restores the same version: if 2.1 is installed and the catalog publishes
        // 2.2, the call fails instead of upgrading.
        require(release.version == requestedVersion) {
            "Repair is available only for installed version ${requestedVersion}; the signed catalog currently publishes ${release.version}"
        }
        // Keyed by component id; both preparation paths later look packages up with getValue, in
        // release component order.
        val selectedPackages = release.components.associate { component ->
            component.id to ReleasePackageSelector.select(component, target)
        }
        if (installed.installationOrigin != InstallationOrigin.EXTERNAL) {
            val prepared = if (canUseFileManifest(selectedPackages)) {
                prepareFromFileManifests(release, selectedPackages, onProgress)
            } else {
                prepareFromFullPackages(release, selectedPackages, onProgress)
            }
            return managedTransaction.repair(prepared, onProgress)
        }

        // External repair never falls back to full-package download.
        require(canUseFileManifest(selectedPackages)) {
            "External macOS repair requires signed FILE_MANIFEST delivery"
        }
        // When the detector returns null, this path check is skipped and the registry's version is
        // used.
        externalInstallation?.let {
            val registeredPath = Path.of(
                requireNotNull(installed.installationPath) {
                    "External installation path is missing"
                },
            ).toAbsolutePath().normalize()
            require(it.applicationPath.toAbsolutePath().normalize() == registeredPath) {
                "Detected external installation path does not match the registered trusted path"
            }
        }
        val prepared = prepareFromFileManifests(release, selectedPackages, onProgress)
        // The copy gives the external executor the detected version rather than the possibly stale
        // registry version.
        val installedForRepair = installed.copy(currentVersion = requestedVersion)
        return requireNotNull(externalRepairExecutor) {
            "External repair is not configured for $productId"
        }.repair(prepared, installedForRepair, onProgress)
    }

    private fun canUseFileManifest(
        selectedPackages: Map<String, ReleasePackage>,
    ): Boolean {
        return fileManifestRepository != null &&
            incrementalStager != null &&
            selectedPackages.values.all { it.fileManifest != null }
    }

    private suspend fun prepareFromFileManifests(
        release: ProductRelease,
        selectedPackages: Map<String, ReleasePackage>,
        onProgress: (HubOperationPhase, Int) -> Unit,
    ): PreparedProductRelease {
        val fileManifestRepository = requireNotNull(fileManifestRepository)
        val incrementalStager = requireNotNull(incrementalStager)
        onProgress(HubOperationPhase.DOWNLOADING, 10)
        // Insertion order keeps the manifests in the release's component order for the stager.
        val manifests = linkedMapOf<String, ComponentFileManifest>()
        release.components.forEach { component ->
            val packageInfo = selectedPackages.getValue(component.id)
            manifests[component.id] = fileManifestRepository.fetch(
                requireNotNull(packageInfo.fileManifest),
                FileManifestContext(
                    release.productId,
                    release.version,
                    component.id,
                    packageInfo.operatingSystem,
                    packageInfo.architecture,
                ),
            )
        }
        onProgress(HubOperationPhase.VERIFYING, 30)
        onProgress(HubOperationPhase.STAGING, 35)
        return incrementalStager.prepare(release, manifests) { processed, total ->
            val boundedTotal = total.coerceAtLeast(1L)
            // Staging fills the range 35 to 64: 50 of 200 processed gives 35 + 50 * 29 / 200 = 42.
            // A total of 0 is raised to 1 to avoid division by zero, and processed is capped so
            // the value never passes 64.
            val percentage = 35 + (processed.coerceAtMost(boundedTotal) * 29 / boundedTotal).toInt()
            onProgress(HubOperationPhase.STAGING, percentage)
        }.also {
            onProgress(HubOperationPhase.STAGING, 64)
        }
    }

    private suspend fun prepareFromFullPackages(
        release: ProductRelease,
        selectedPackages: Map<String, ReleasePackage>,
        onProgress: (HubOperationPhase, Int) -> Unit,
    ): PreparedProductRelease {
        val downloadedByComponent = linkedMapOf<String, Long>()
        // Raised to at least 1 so an empty package set or zero sizes can't divide by zero below.
        val total = selectedPackages.values.sumOf { it.sizeBytes }.coerceAtLeast(1L)
        onProgress(HubOperationPhase.DOWNLOADING, 5)
        val verifiedPackages = linkedMapOf<String, VerifiedPackage>()
        release.components.forEach { component ->
            val packageInfo = selectedPackages.getValue(component.id)
            val downloadPath = layout.cacheDirectory(
                release.productId,
                release.version,
                component.id,
            )
            verifiedPackages[component.id] = downloader.downloadVerified(
                packageInfo,
                downloadPath,
            ) { downloaded, _ ->
                downloadedByComponent[component.id] = downloaded
                onProgress(
                    HubOperationPhase.DOWNLOADING,
                    5 + (downloadedByComponent.values.sum().coerceAtMost(total) * 45 / total).toInt(),
                )
            }
        }
        // No work runs between these two reports; downloadVerified has already returned a
        // VerifiedPackage for each component.
        onProgress(HubOperationPhase.VERIFYING, 55)
        onProgress(HubOperationPhase.STAGING, 60)
        return stager.prepare(release, verifiedPackages).also {
            onProgress(HubOperationPhase.STAGING, 64)
        }
    }
}
