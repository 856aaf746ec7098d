/*
 * Finds the one application bundle in a prepared release's staging directory whose Info.plist
 * matches a trusted spec and the release version. It walks the tree and reads four plist keys
 * through the metadata reader. Zero or several matches are rejected, and the bundle's executable
 * must exist before the bundle directory is returned.
 */
package am.easysale.hub.service

import am.easysale.hub.core.MacOsTrustedApplicationSpec
import java.nio.file.Files
import java.nio.file.Path

class MacOsStagedBundleLocator(
    private val metadataReader: MacOsBundleMetadataReader = PlistBuddyBundleMetadataReader()
) {
    fun locate(prepared: PreparedProductRelease, spec: MacOsTrustedApplicationSpec): Path {
        val expectedVersion = prepared.release.version.toString()
        // Depth 6 counts from the staging directory itself at depth 0. The && chain stops reading
        // keys at the first mismatch, and use closes the walk stream.
        val candidates = Files.walk(prepared.stagingDirectory, 6).use { paths ->
            paths.filter { Files.isDirectory(it) }.filter { bundle ->
                val plist = bundle.resolve("Contents/Info.plist")
                Files.isRegularFile(plist) &&
                    metadataReader.read(plist, "CFBundleIdentifier") == spec.bundleIdentifier &&
                    metadataReader.read(plist, "CFBundleExecutable") == spec.executableName &&
                    metadataReader.read(plist, "CFBundlePackageType") == "APPL" &&
                    metadataReader.read(plist, "CFBundleShortVersionString") == expectedVersion
            }.toList()
        }
        // Duplicates fail as well: two matching copies at different paths give "found 2".
        require(candidates.size == 1) {
            "Expected exactly one verified ${spec.productId} application bundle " +
                "for version $expectedVersion, found ${candidates.size}"
        }
        val bundle = candidates.single()
        // The name was already matched against CFBundleExecutable, so this confirms that the file
        // itself is present under Contents/MacOS.
        val executable = bundle.resolve("Contents/MacOS").resolve(spec.executableName)
        require(Files.isRegularFile(executable)) {
            "Staged application executable is missing: $executable"
        }
        return bundle
    }
}
