/*
 * Caps zip extraction by entry count and total extracted bytes, with defaults of 100,000 entries
 * and 10 billion bytes.
 */
package am.easysale.hub.service

data class ZipExtractionLimits(
    val maximumEntries: Int = 100_000,
    val maximumExtractedBytes: Long = 10_000_000_000
)
