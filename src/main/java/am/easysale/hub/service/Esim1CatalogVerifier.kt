/*
 * This catalog verifier delegates every check to the signed-payload verifier with tighter
 * defaults. Envelopes are capped at 1 MiB and payloads at 512 KiB, instead of 4 MiB and 3 MiB, and
 * the same strict JSON settings apply.
 */
package am.easysale.hub.service

import kotlinx.serialization.json.Json

class Esim1CatalogVerifier(
    trustAnchor: CatalogTrustAnchor = EasySaleCatalogTrust.ACTIVE,
    maximumEnvelopeBytes: Int = 1_048_576,
    maximumPayloadBytes: Int = 512 * 1024,
    json: Json = Json { ignoreUnknownKeys = false; isLenient = false; explicitNulls = false },
) : CatalogEnvelopeVerifier {
    private val delegate = Esim1SignedPayloadVerifier(
        trustAnchor = trustAnchor,
        maximumEnvelopeBytes = maximumEnvelopeBytes,
        maximumPayloadBytes = maximumPayloadBytes,
        json = json,
    )

    override fun verify(envelopeBytes: ByteArray): ByteArray = delegate.verify(envelopeBytes)
}
