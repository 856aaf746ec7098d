/*
 * Fetches the product directory envelope from its source and passes it to the signed-payload
 * verifier. Only the bytes the verifier returns are decoded as JSON into a HubProductDirectory.
 */
package am.easysale.hub.service

import am.easysale.hub.core.HubProductDirectory
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class SignedProductDirectoryRepository(
    private val source: ProductDirectoryEnvelopeSource,
    trustAnchor: CatalogTrustAnchor = EasySaleCatalogTrust.ACTIVE,
    private val verifier: SignedPayloadVerifier = Esim1SignedPayloadVerifier(
        trustAnchor = trustAnchor,
        maximumEnvelopeBytes = 1_048_576,
        maximumPayloadBytes = 524_288,
    ),
    private val json: Json = Json {
        /**
         * Strict decoding, so an unexpected key or non-standard JSON makes fetch throw instead of
         * being accepted.
         */
        ignoreUnknownKeys = false
        isLenient = false
        explicitNulls = false
    },
) : ProductDirectoryRepository {
    override suspend fun fetch(): HubProductDirectory {
        // A verification failure propagates out of fetch before any JSON parsing happens.
        val payload = verifier.verify(source.load())
        return json.decodeFromString<HubProductDirectory>(payload.decodeToString())
    }
}
