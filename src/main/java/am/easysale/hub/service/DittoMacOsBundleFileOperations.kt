/*
 * Copies a macOS application bundle with the ditto command. It refuses a missing source or an
 * existing target, creates the target's parent first, and fails unless ditto exits with 0 and
 * leaves a target directory.
 */
package am.easysale.hub.service

import java.nio.file.Files
import java.nio.file.Path

class DittoMacOsBundleFileOperations(
    private val dittoExecutable: Path = Path.of("/usr/bin/ditto"),
) : MacOsBundleFileOperations {
    override fun copyBundle(source: Path, target: Path) {
        require(Files.isDirectory(source)) { "Source application bundle is missing: $source" }
        require(!Files.exists(target)) { "Target application bundle already exists: $target" }
        Files.createDirectories(target.parent)
        val result = runTrustedCommand(
            listOf(dittoExecutable.toString(), source.toString(), target.toString()),
        )
        check(result.exitCode == 0 && Files.isDirectory(target)) {
            "Could not copy application bundle: ${result.output}"
        }
    }
}
