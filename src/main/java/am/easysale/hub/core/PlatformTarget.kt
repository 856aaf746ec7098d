package am.easysale.hub.core

/**
 * The operating system and CPU architecture that packages are selected for.
 */
data class PlatformTarget(
    val operatingSystem: OperatingSystem,
    val architecture: CpuArchitecture,
)
