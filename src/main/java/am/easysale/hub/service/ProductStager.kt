/*
 * Builds a staging copy of a release. It checks that the verified packages match the release's
 * components exactly, then clears the staging directory and re-verifies each package file. Each
 * package is extracted into its own component subdirectory. If any step fails, the partial staging
 * directory is deleted and the error is rethrown. Staging is refused while rollback-previous state
 * from an interrupted rollback still exists.
 */
package am.easysale.hub.service

import am.easysale.hub.core.PackageArchive
import am.easysale.hub.core.ProductRelease

import java.nio.file.Files

class ProductStager(
    private val layout: ProductLayout,
    private val zipExtractor: SafeZipExtractor = SafeZipExtractor(),
) {
    fun prepare(
        release: ProductRelease,
        packagesByComponent: Map<String, VerifiedPackage>,
    ): PreparedProductRelease {
        // Set equality means a missing package or an extra package for an unknown component both
        // fail here.
        require(packagesByComponent.keys == release.components.map { it.id }.toSet()) {
            "Verified package set does not match release components"
        }
        val paths = layout.paths(release.productId)
        require(!Files.exists(paths.rollbackPrevious)) {
            "Previous interrupted rollback state requires recovery before staging"
        }
        // Wipes leftovers from any earlier staging run, so each extraction starts from an empty
        // directory.
        paths.staging.toFile().deleteRecursively()
        Files.createDirectories(paths.staging)
        try {
            release.components.forEach { component ->
                val verified = packagesByComponent.getValue(component.id)
                require(verified.metadata in component.packages) {
                    "Verified package is not part of component ${component.id}"
                }
                PackageFileVerifier.requireVerified(verified.file, verified.metadata)
                // Normalizing before the parent check rejects unsafe ids. For example, with
                // staging /s, the id ../x gives /x, and a/b gives /s/a/b; neither has /s as its
                // parent.
                val componentDirectory = paths.staging.resolve(component.id).normalize()
                require(componentDirectory.parent == paths.staging) {
                    "Component staging path escaped product staging directory"
                }
                when (verified.metadata.archive) {
                    PackageArchive.ZIP -> zipExtractor.extract(
                        archive = verified.file,
                        targetDirectory = componentDirectory,
                    )
                }
            }
        } catch (failure: Throwable) {
            paths.staging.toFile().deleteRecursively()
            throw failure
        }
        return PreparedProductRelease(
            release = release,
            stagingDirectory = paths.staging,
        )
    }
}
