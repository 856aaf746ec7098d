package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * A downloadable full package of a component for one platform. A non-null fileManifest also allows
 * file-by-file delivery.
 */
@Serializable
data class ReleasePackage(
    val objectPath: String,
    val fileName: String,
    val sizeBytes: Long,
    val sha256: String,
    val archive: PackageArchive,
    val operatingSystem: OperatingSystem,
    val architecture: CpuArchitecture,
    val fileManifest: FileManifestReference? = null,
)
