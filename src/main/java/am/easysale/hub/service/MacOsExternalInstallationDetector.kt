/*
 * Finds a trusted macOS application installed outside the hub and reports its version. The
 * product's configured spec gives the bundle path. The bundle counts only if its Info.plist names
 * the expected identifier, the expected executable and package type APPL, and the executable file
 * exists. A failed check, a missing spec or an unparseable version gives null instead of an error.
 */
package am.easysale.hub.service

import am.easysale.hub.core.MacOsTrustedApplicationSpec
import am.easysale.hub.core.ProductId
import am.easysale.hub.core.SemanticVersion
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MacOsExternalInstallationDetector(
    private val metadataReader: MacOsBundleMetadataReader = PlistBuddyBundleMetadataReader(),
    private val specs: List<MacOsTrustedApplicationSpec> = MacOsProductBundles.all,
) : ExternalInstallationDetector {
    override suspend fun detect(productId: ProductId): ExternalInstallation? =
        withContext(Dispatchers.IO) {
            // singleOrNull also gives null when two specs share the product id, so duplicates read
            // as not installed.
            val spec = specs.singleOrNull { candidate -> candidate.productId == productId } ?: return@withContext null
            detect(spec)
        }

    private fun detect(spec: MacOsTrustedApplicationSpec): ExternalInstallation? {
        // This normalized absolute path is the one reported as applicationPath.
        val applicationPath = spec.applicationPath.toAbsolutePath().normalize()
        if (!Files.isDirectory(applicationPath)) return null
        val infoPlist = applicationPath.resolve("Contents/Info.plist")
        if (!Files.isRegularFile(infoPlist)) return null
        if (metadataReader.read(infoPlist, "CFBundleIdentifier") != spec.bundleIdentifier) return null
        if (metadataReader.read(infoPlist, "CFBundleExecutable") != spec.executableName) return null
        if (metadataReader.read(infoPlist, "CFBundlePackageType") != "APPL") return null
        val executable = applicationPath.resolve("Contents/MacOS").resolve(spec.executableName)
        if (!Files.isRegularFile(executable)) return null
        val version =
            metadataReader
                .read(infoPlist, "CFBundleShortVersionString")
                ?.let { value -> runCatching { SemanticVersion.parse(value) }.getOrNull() }
                ?: return null
        return ExternalInstallation(
            productId = spec.productId,
            version = version,
            applicationPath = applicationPath,
        )
    }
}
