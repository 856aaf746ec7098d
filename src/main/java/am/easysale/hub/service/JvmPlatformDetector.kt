/*
 * Maps the JVM's os.name and os.arch system properties to a PlatformTarget. It throws
 * IllegalStateException for any operating system or architecture it does not recognize.
 */
package am.easysale.hub.service

import am.easysale.hub.core.CpuArchitecture
import am.easysale.hub.core.OperatingSystem
import am.easysale.hub.core.PlatformTarget

object JvmPlatformDetector {
    fun current(): PlatformTarget =
        detect(
            osName = System.getProperty("os.name").orEmpty(),
            osArch = System.getProperty("os.arch").orEmpty(),
        )

    internal fun detect(
        osName: String,
        osArch: String,
    ): PlatformTarget {
        // Matching ignores case; e.g. osName "Windows 11" with osArch "AMD64" gives WINDOWS and
        // X64.
        val normalizedOs = osName.lowercase()
        val operatingSystem =
            when {
                // Substring checks on the lowercased name, first match wins; e.g. "Mac OS X" gives
                // MACOS.
                // MACOS comes first because "darwin" contains "win".
                normalizedOs.contains("mac") || normalizedOs.contains("darwin") -> OperatingSystem.MACOS
                normalizedOs.contains("win") -> OperatingSystem.WINDOWS
                normalizedOs.contains("linux") -> OperatingSystem.LINUX
                else -> error("Unsupported operating system: $osName")
            }
        val architecture =
            when (osArch.lowercase()) {
                "x86_64", "x64", "amd64" -> CpuArchitecture.X64
                "aarch64", "arm64" -> CpuArchitecture.ARM64
                else -> error("Unsupported CPU architecture: $osArch")
            }
        return PlatformTarget(operatingSystem, architecture)
    }
}
