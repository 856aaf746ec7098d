package am.easysale.hub.core

import java.nio.file.Path

/**
 * The fixed identity of a macOS application the Hub may manage: its bundle location and the
 * Info.plist identifier and executable it must carry.
 */
data class MacOsTrustedApplicationSpec(
    val productId: ProductId,
    val applicationPath: Path,
    val bundleIdentifier: String,
    val executableName: String,
)
