/*
 * Supplies the raw bytes of the file manifest a reference points to.
 */
package am.easysale.hub.service

import am.easysale.hub.core.FileManifestReference

interface FileManifestEnvelopeSource {
    suspend fun load(reference: FileManifestReference): ByteArray
}
