/*
 * Reads the product directory bytes from the single object path given at construction.
 */
package am.easysale.hub.service

class FirebaseProductDirectoryEnvelopeSource(
    private val storage: FirebaseStorageClient,
    private val objectPath: String,
) : ProductDirectoryEnvelopeSource {
    override suspend fun load(): ByteArray =
        storage.readObject(
            objectPath = objectPath,
            // Product directory is capped at 1 MiB.
            maximumBytes = 1_048_576,
        )
}
