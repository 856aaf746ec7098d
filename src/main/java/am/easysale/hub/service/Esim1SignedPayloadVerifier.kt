/*
 * Verifies an ESIM1 signed envelope and returns its payload bytes. The envelope must be non-empty,
 * within the size cap and strict UTF-8 JSON with no unknown keys. It must also name the ESIM1
 * format and the anchor's key id. The base64url payload and signature are then decoded, and the
 * signature is checked with Ed25519 against the anchor's public key. Every failure throws instead
 * of returning false.
 */
package am.easysale.hub.service

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.serialization.json.Json

class Esim1SignedPayloadVerifier(
    private val trustAnchor: CatalogTrustAnchor = EasySaleCatalogTrust.ACTIVE,
    private val maximumEnvelopeBytes: Int = 4 * 1024 * 1024,
    private val maximumPayloadBytes: Int = 3 * 1024 * 1024,
    private val json: Json = Json { ignoreUnknownKeys = false; isLenient = false; explicitNulls = false },
) : SignedPayloadVerifier {

    override fun verify(envelopeBytes: ByteArray): ByteArray {
        require(envelopeBytes.isNotEmpty() && envelopeBytes.size <= maximumEnvelopeBytes) {
            "Signed envelope size is invalid"
        }
        val text = strictUtf8(envelopeBytes)
        val envelope = json.decodeFromString(SignedPayloadEnvelope.serializer(), text)
        require(envelope.format == "ESIM1") { "Unsupported signed envelope format" }
        require(envelope.keyId == trustAnchor.keyId) { "Signing key is not trusted" }
        val payload = decodeBase64Url(envelope.payload)
        require(payload.isNotEmpty() && payload.size <= maximumPayloadBytes) {
            "Signed payload size is invalid"
        }
        val signature = decodeBase64Url(envelope.signature)
        // Ed25519 signatures are 64 bytes, so a wrong length is rejected before any cryptographic
        // work.
        require(signature.size == 64) { "Ed25519 signature length is invalid" }
        require(verifySignature(payload, signature)) { "Signed payload verification failed" }
        // The decoded text is discarded. This call only rejects payloads that are not valid UTF-8,
        // while the raw bytes are returned.
        strictUtf8(payload)
        return payload
    }

    private fun verifySignature(payload: ByteArray, signatureBytes: ByteArray): Boolean {
        // The public key is rebuilt on each call from the anchor's base64 X.509 DER encoding.
        val factory = KeyFactory.getInstance("Ed25519")
        val publicKey = factory.generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(trustAnchor.publicKeyDerBase64)))
        val verifier = Signature.getInstance("Ed25519")
        verifier.initVerify(publicKey)
        verifier.update(payload)
        return verifier.verify(signatureBytes)
    }

    // Wrapping the decoder's error makes malformed base64url surface as IllegalArgumentException,
    // like the other checks.
    private fun decodeBase64Url(value: String): ByteArray = try {
        Base64.getUrlDecoder().decode(value)
    } catch (error: Throwable) {
        throw IllegalArgumentException("Invalid base64url data in signed envelope", error)
    }

    private fun strictUtf8(bytes: ByteArray): String {
        // REPORT makes malformed or unmappable bytes throw instead of being replaced with
        // substitute characters.
        val decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        return decoder.decode(ByteBuffer.wrap(bytes)).toString()
    }
}
