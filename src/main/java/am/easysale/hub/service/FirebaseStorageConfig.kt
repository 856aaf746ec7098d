/*
 * Validates Firebase Storage settings when the object is built, so every instance has a bucket
 * made only of letters, digits, dots, underscores and hyphens, a non-blank API key, and an
 * approved prefix that is relative, ends in '/', has no backslash and has no ".." segment.
 */
package am.easysale.hub.service

private const val DEFAULT_STORAGE_PREFIX: String = "v3/install/"
internal const val DEFAULT_STORAGE_ENDPOINT: String = "https://firebasestorage.googleapis.com"

data class FirebaseStorageConfig(
    val bucket: String,
    val apiKey: String,
    val approvedPrefix: String = DEFAULT_STORAGE_PREFIX,
    /** The address every object URI starts with; a local stand-in sets it for test runs. */
    val endpoint: String = DEFAULT_STORAGE_ENDPOINT,
) {
    init {
        // An empty bucket also fails, because '+' needs at least one character.
        require(bucket.matches(Regex("[A-Za-z0-9._-]+"))) {
            "Invalid Firebase Storage bucket"
        }
        require(apiKey.isNotBlank()) { "Firebase API key is required" }
        // The trailing '/' stops startsWith checks from matching a sibling such as v3/installer.
        require(
            approvedPrefix.isNotBlank() &&
                !approvedPrefix.startsWith("/") &&
                approvedPrefix.endsWith("/") &&
                !approvedPrefix.contains('\\') &&
                approvedPrefix.split('/').none { it == ".." },
        ) { "Invalid Firebase Storage approved prefix" }
    }
}
