/*
 * Opens a package object as a stream with no size limit, and the caller closes it.
 */
package am.easysale.hub.service

import java.io.InputStream

class FirebasePackageContentSource(
    private val storage: FirebaseStorageClient,
) : PackageContentSource {
    override suspend fun open(objectPath: String): InputStream = storage.openObject(objectPath)
}
