/*
 * Loads a channel's signed catalog envelope, verifies it, and only then lets JsonCatalogRepository
 * parse the verified bytes.
 */
package am.easysale.hub.service

import am.easysale.hub.core.HubCatalog
import am.easysale.hub.core.ReleaseChannel

class SignedCatalogRepository(
    private val source: CatalogEnvelopeSource,
    trustAnchor: CatalogTrustAnchor = EasySaleCatalogTrust.ACTIVE,
    private val verifier: CatalogEnvelopeVerifier = Esim1CatalogVerifier(trustAnchor),
) : CatalogRepository {
    override suspend fun fetch(channel: ReleaseChannel): HubCatalog {
        // A null envelope fails with IllegalArgumentException before any verification is
        // attempted.
        val envelope = requireNotNull(source.load(channel)) { "Catalog envelope was not loaded" }
        val verifiedPayload = verifier.verify(envelope)
        return JsonCatalogRepository(
            source = object : CatalogPayloadSource {
                override suspend fun load(channel: ReleaseChannel): ByteArray = verifiedPayload
            },
        ).fetch(channel)
    }
}
