package am.easysale.hub.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

private val SEMANTIC_VERSION_PATTERN = Regex("(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)")

/**
 * A MAJOR.MINOR.PATCH version such as 1.4.0, ordered by its numeric parts. toString gives the same
 * text that parse accepts.
 */
@Serializable(with = SemanticVersionSerializer::class)
data class SemanticVersion(
    val major: Int,
    val minor: Int,
    val patch: Int,
) : Comparable<SemanticVersion> {
    override fun compareTo(other: SemanticVersion): Int =
        compareValuesBy(this, other, SemanticVersion::major, SemanticVersion::minor, SemanticVersion::patch)

    override fun toString(): String = "$major.$minor.$patch"

    companion object {
        /**
         * Throws IllegalArgumentException for anything other than three dot-separated numbers
         * without leading zeros.
         */
        fun parse(text: String): SemanticVersion {
            val match = requireNotNull(SEMANTIC_VERSION_PATTERN.matchEntire(text)) { "Invalid semantic version: $text" }
            val (major, minor, patch) = match.destructured
            return SemanticVersion(
                requireNotNull(major.toIntOrNull()) { "Invalid semantic version: $text" },
                requireNotNull(minor.toIntOrNull()) { "Invalid semantic version: $text" },
                requireNotNull(patch.toIntOrNull()) { "Invalid semantic version: $text" },
            )
        }
    }
}

/**
 * Writes a SemanticVersion as its plain text form, for example "1.4.0".
 */
object SemanticVersionSerializer : KSerializer<SemanticVersion> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("am.easysale.hub.core.SemanticVersion", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: SemanticVersion) {
        encoder.encodeString(value.toString())
    }

    override fun deserialize(decoder: Decoder): SemanticVersion = SemanticVersion.parse(decoder.decodeString())
}
