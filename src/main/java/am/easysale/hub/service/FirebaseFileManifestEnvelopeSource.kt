/*
 * Downloads a file manifest from storage, using the size its reference declares as the read limit.
 */
package am.easysale.hub.service

import am.easysale.hub.core.FileManifestReference

class FirebaseFileManifestEnvelopeSource(
    private val storage: FirebaseStorageClient,
) : FileManifestEnvelopeSource {
    override suspend fun load(reference: FileManifestReference): ByteArray {
        // File manifests are capped at 4 MiB.
        require(
            reference.sizeBytes <= 4_194_304L,
        ) { "Signed file manifest exceeds Hub safety limit" }
        // The 4 MiB check keeps toInt exact, and readObject rejects a size of zero or below.
        return storage.readObject(reference.objectPath, reference.sizeBytes.toInt())
    }
}
