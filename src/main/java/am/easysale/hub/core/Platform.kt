package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * The operating system and CPU architecture that packages are selected for.
 */
data class PlatformTarget(
    val operatingSystem: OperatingSystem,
    val architecture: CpuArchitecture,
)

/**
 * Operating systems a package can be built for.
 */
@Serializable
enum class OperatingSystem {
    WINDOWS,
    MACOS,
    LINUX,
}

/**
 * CPU architectures a package can be built for.
 */
@Serializable
enum class CpuArchitecture {
    X64,
    ARM64,
}
