/*
 * The CPU targets that a release package is matched on, together with OperatingSystem.
 */
package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * CPU architectures a package can be built for.
 */
@Serializable
enum class CpuArchitecture {
    X64,
    ARM64,
}
