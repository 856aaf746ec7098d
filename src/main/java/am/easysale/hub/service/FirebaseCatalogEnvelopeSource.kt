/*
 * Reads catalog bytes from one fixed storage object and accepts only the stable channel.
 */
package am.easysale.hub.service

import am.easysale.hub.core.ReleaseChannel

class FirebaseCatalogEnvelopeSource(
    private val storage: FirebaseStorageClient,
    private val catalogObjectPath: String,
) : CatalogEnvelopeSource {
    override suspend fun load(channel: ReleaseChannel): ByteArray {
        // Any other channel throws IllegalArgumentException before storage is contacted.
        require(channel == ReleaseChannel.STABLE) {
            "Only stable catalog is supported by Hub protocol v1"
        }
        // Catalog is capped at 1 MiB.
        return storage.readObject(catalogObjectPath, 1_048_576)
    }
}
