/*
 * Reads an icon from storage, allowing at most the byte count its reference declares.
 */
package am.easysale.hub.service

import am.easysale.hub.core.ProductIconReference

class FirebaseProductIconContentSource(
    private val storage: FirebaseStorageClient,
) : ProductIconContentSource {
    /**
     * A declared size of zero fails readObject's check that the limit is positive.
     */
    override suspend fun load(reference: ProductIconReference): ByteArray =
        storage.readObject(
            objectPath = reference.objectPath,
            maximumBytes = reference.sizeBytes.toInt(),
        )
}
