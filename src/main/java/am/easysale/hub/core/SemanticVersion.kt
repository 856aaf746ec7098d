/*
 * Parses, orders and prints three-part versions. The serializer stores them as text, so parse and
 * toString must stay inverse to each other.
 */
package am.easysale.hub.core

import kotlinx.serialization.Serializable

/**
 * Each part is 0 or a number without a leading zero, so "1.04.0", "v1.0.0" and "1.0" all fail to
 * match.
 */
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
    // Compares major, then minor, then patch, so 1.10.0 is newer than 1.9.3, which a text
    // comparison would order the other way.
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
            // A part too large for Int, such as 99999999999, passes the regex but fails
            // toIntOrNull, and gets the same error.
            return SemanticVersion(
                requireNotNull(major.toIntOrNull()) { "Invalid semantic version: $text" },
                requireNotNull(minor.toIntOrNull()) { "Invalid semantic version: $text" },
                requireNotNull(patch.toIntOrNull()) { "Invalid semantic version: $text" },
            )
        }
    }
}
