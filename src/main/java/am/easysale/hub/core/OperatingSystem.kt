/*
 * Target operating systems, matched with CpuArchitecture when a release package is selected.
 */
package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * Operating systems a package can be built for.
 */
@Serializable
enum class OperatingSystem {
    WINDOWS,
    MACOS,
    LINUX,
}
