/*
 * Holds the service configuration and builds it from environment variables. fromEnvironment treats
 * blank values as missing and derives the socket path from the chosen data root. It passes the
 * Firebase values into FirebaseStorageConfig, whose checks run during construction, so a bad
 * bucket surfaces here as IllegalArgumentException.
 */
package am.easysale.hub.service

import java.nio.file.Path

/**
 * Configuration of the Hub Service. Every product, journal, cache and self-update file lives under
 * dataRoot.
 */
data class HubServiceSettings(
    val firebase: FirebaseStorageConfig,
    val catalogObjectPath: String,
    val productsObjectPath: String,
    val dataRoot: Path,
    val socketPath: Path,
    val namedPipeId: String,
    val allowFilesystemTestRuntime: Boolean,
    val trustAnchor: CatalogTrustAnchor = EasySaleCatalogTrust.ACTIVE,
) {
    companion object {
        /**
         * Reads the EASYSALE_HUB_* variables. The Firebase bucket, API key and both object paths
         * are required; the rest have defaults: dataRoot is <user.home>/.easysale-hub, the socket
         * is <dataRoot>/hub.sock, the pipe id is "easysale-hub", and the filesystem test runtime
         * is enabled only by the exact value "true". The Firebase endpoint and the trusted signing
         * key (key id, then its DER Base64 public key) default to the production ones.
         */
        fun fromEnvironment(environment: Map<String, String> = System.getenv()): HubServiceSettings {
            fun required(name: String): String {
                val value = environment[name]
                // A missing or blank required variable fails with IllegalArgumentException naming
                // it.
                require(!value.isNullOrBlank()) { "$name is required" }
                return value
            }

            // Example: EASYSALE_HUB_SOCKET_PATH set to spaces counts as unset, so the socket
            // becomes <dataRoot>/hub.sock.
            fun optional(name: String): String? = environment[name]?.takeUnless { it.isBlank() }

            val dataRoot = optional("EASYSALE_HUB_DATA_ROOT")?.let { Path.of(it) }
                ?: Path.of(System.getProperty("user.home"), ".easysale-hub")
            return HubServiceSettings(
                firebase = FirebaseStorageConfig(
                    bucket = required("EASYSALE_HUB_FIREBASE_BUCKET"),
                    apiKey = required("EASYSALE_HUB_FIREBASE_API_KEY"),
                    endpoint = optional("EASYSALE_HUB_FIREBASE_ENDPOINT") ?: DEFAULT_STORAGE_ENDPOINT,
                ),
                catalogObjectPath = required("EASYSALE_HUB_CATALOG_OBJECT_PATH"),
                productsObjectPath = required("EASYSALE_HUB_PRODUCTS_OBJECT_PATH"),
                dataRoot = dataRoot,
                socketPath = optional("EASYSALE_HUB_SOCKET_PATH")?.let { Path.of(it) }
                    ?: dataRoot.resolve("hub.sock"),
                namedPipeId = optional("EASYSALE_HUB_NAMED_PIPE_ID") ?: "easysale-hub",
                allowFilesystemTestRuntime = environment["EASYSALE_HUB_ALLOW_FILESYSTEM_TEST_RUNTIME"] == "true",
                trustAnchor = optional("EASYSALE_HUB_TRUST_KEY_ID")?.let { keyId ->
                    CatalogTrustAnchor(keyId, required("EASYSALE_HUB_TRUST_PUBLIC_KEY"))
                } ?: EasySaleCatalogTrust.ACTIVE,
            )
        }
    }
}
