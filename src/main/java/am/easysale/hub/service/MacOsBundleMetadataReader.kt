/*
 * Declares a reader that returns one key's value from an Info.plist file, or null.
 */
package am.easysale.hub.service

import java.nio.file.Path

interface MacOsBundleMetadataReader {
    fun read(
        infoPlist: Path,
        key: String,
    ): String?
}
