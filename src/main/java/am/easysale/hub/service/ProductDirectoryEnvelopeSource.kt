/*
 * A suspending source that yields a product directory envelope as raw bytes.
 */
package am.easysale.hub.service

interface ProductDirectoryEnvelopeSource {

    suspend fun load(): ByteArray

}
