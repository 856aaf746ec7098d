/*
 * Reads one key from a bundle's Info.plist by running the PlistBuddy tool with a Print command and
 * returning its trimmed output.
 */
package am.easysale.hub.service

import java.nio.file.Path

class PlistBuddyBundleMetadataReader(
    private val executable: Path = Path.of("/usr/libexec/PlistBuddy"),
) : MacOsBundleMetadataReader {
    override fun read(infoPlist: Path, key: String): String? {
        val process = ProcessBuilder(executable.toString(), "-c", "Print :$key", infoPlist.toString())
            .redirectErrorStream(true)
            .start()
        val output = process.inputStream.bufferedReader().use { it.readText() }.trim()
        // Returns null unless the tool exits with 0 and prints something, so merged error text is
        // never returned as a value.
        return output.takeIf { process.waitFor() == 0 && it.isNotBlank() }
    }
}
