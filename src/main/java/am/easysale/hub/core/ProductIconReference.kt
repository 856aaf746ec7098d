package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * Points to a PNG icon in storage; the size and SHA-256 are those of the icon bytes.
 */
@Serializable
data class ProductIconReference(
    val objectPath: String,
    val sizeBytes: Long,
    val sha256: String,
)
