package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * The signed catalog of one channel: the latest published release of each product.
 */
@Serializable
data class HubCatalog(
    val channel: ReleaseChannel,
    val products: List<ProductRelease>,
)

/**
 * One published version of a product, made of components that are staged side by side.
 */
@Serializable
data class ProductRelease(
    val productId: ProductId,
    val version: SemanticVersion,
    val updatePolicy: UpdatePolicy,
    val components: List<ReleaseComponent>,
)

/**
 * A part of a release. The id names its staging directory, and each package builds it for one
 * operating system and architecture.
 */
@Serializable
data class ReleaseComponent(
    val id: String,
    val packages: List<ReleasePackage>,
)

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

/**
 * Points to the signed file manifest envelope of a package; the size and SHA-256 are those of the
 * envelope bytes.
 */
@Serializable
data class FileManifestReference(
    val objectPath: String,
    val sizeBytes: Long,
    val sha256: String,
)

/**
 * How urgently a release should be installed. CRITICAL counts as required.
 */
@Serializable
enum class UpdatePolicy {
    OPTIONAL,
    REQUIRED,
    CRITICAL,
}

/**
 * The catalog channel a release is published on. Only STABLE is supported.
 */
@Serializable
enum class ReleaseChannel {
    STABLE,
}

/**
 * The archive format of a full package.
 */
@Serializable
enum class PackageArchive {
    ZIP,
}
