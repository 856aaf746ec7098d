/*
 * Fetches a component file manifest that the catalog references, and accepts it only after a chain
 * of checks in a fixed order: a size cap, an exact size match, a SHA-256 match, signature
 * verification, strict JSON decoding, and then field-by-field agreement with the catalog context.
 * A failed check throws IllegalArgumentException from require, or whatever the verifier or the
 * decoder throws.
 */
package am.easysale.hub.service

import am.easysale.hub.core.ComponentFileManifest
import am.easysale.hub.core.FileManifestReference
import java.security.MessageDigest
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class SignedFileManifestRepository(
    private val source: FileManifestEnvelopeSource,
    trustAnchor: CatalogTrustAnchor = EasySaleCatalogTrust.ACTIVE,
    private val verifier: SignedPayloadVerifier = Esim1SignedPayloadVerifier(trustAnchor),
    private val json: Json = Json {
        /**
         * Unknown keys and lenient syntax are rejected, so a manifest with extra or malformed
         * fields fails to decode.
         */
        ignoreUnknownKeys = false
        isLenient = false
        explicitNulls = false
    },
) : FileManifestRepository {
    override suspend fun fetch(
        reference: FileManifestReference,
        context: FileManifestContext,
    ): ComponentFileManifest {
        // Upper bound of 4 MiB for a signed file manifest
        require(reference.sizeBytes <= 4L * 1024 * 1024) {
            "Signed file manifest exceeds Hub safety limit"
        }
        val envelopeBytes = source.load(reference)
        require(envelopeBytes.size.toLong() == reference.sizeBytes) {
            "Signed file manifest size does not match catalog"
        }
        // The hash is checked before the signature, so the bytes must match the catalog before any
        // verification or parsing is done.
        require(sha256(envelopeBytes).equals(reference.sha256, ignoreCase = true)) {
            "Signed file manifest SHA-256 does not match catalog"
        }

        val manifestBytes = verifier.verify(envelopeBytes)
        val manifest = json.decodeFromString<ComponentFileManifest>(manifestBytes.decodeToString())
        require(manifest.productId == context.productId) { "File manifest product does not match catalog" }
        require(manifest.productVersion == context.productVersion) { "File manifest product version does not match catalog" }
        require(manifest.componentId == context.componentId) { "File manifest component does not match catalog" }
        require(manifest.operatingSystem == context.operatingSystem) { "File manifest operating system does not match catalog" }
        require(manifest.architecture == context.architecture) { "File manifest architecture does not match catalog" }
        return manifest
    }

    // Produces lowercase hex with two digits per byte, so byte -1 becomes "ff" and byte 10 becomes
    // "0a"; the comparison above ignores case.
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString(separator = "") { byte ->
            "%02x".format(byte)
        }
}
