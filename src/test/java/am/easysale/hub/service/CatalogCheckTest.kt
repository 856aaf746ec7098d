/*
 * Tests the signed catalog path end to end through HubServiceComposition, then tests the envelope
 * verifier on its own with one defect at a time.
 */
package am.easysale.hub.service

import java.nio.file.Path
import java.util.Base64
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CatalogCheckTest {
    @TempDir
    lateinit var dataRoot: Path

    /**
     * A release JSON template: %s takes the product id, and components stays empty.
     */
    private val release = """{"productId":"%s","version":"1.0.0","updatePolicy":"OPTIONAL","components":[]}"""

    @Test
    fun `check-catalog reads the signed catalog and product directory through the composition`() = runBlocking {
        LoopbackStorage().use { storage ->
            storage.publishCatalog(release.format("cloud-bridge") + "," + release.format("scale-bridge"))
            storage.publishProducts("""{"productId":"cloud-bridge","displayName":"CloudBridge","displayOrder":1}""")
            val settings = storage.settings(dataRoot)

            val catalog = HubServiceComposition.createCatalogRepository(settings).fetch()
            val products = HubServiceComposition.createProductDirectoryRepository(settings).fetch()

            assertEquals(2, catalog.products.size)
            assertEquals("CloudBridge", products.products.single().displayName)
            // A second LoopbackStorage makes this envelope. The repository reports a verification
            // failure for it instead of returning its empty product list.
            storage.objects["v3/install/catalog.esim1"] = LoopbackStorage().use { other -> other.envelope("""{"channel":"STABLE","products":[]}""") }
            val failure = assertFailsWith<IllegalArgumentException> { HubServiceComposition.createCatalogRepository(settings).fetch() }
            assertEquals("Signed payload verification failed", failure.message)
        }
    }

    @Test
    fun `the verifier rejects each broken envelope`() {
        LoopbackStorage().use { storage ->
            val verifier = Esim1SignedPayloadVerifier(storage.trustAnchor, maximumEnvelopeBytes = 4096, maximumPayloadBytes = 64)
            val good = storage.envelope("{}")
            assertEquals("{}", verifier.verify(good).decodeToString())

            fun rejects(envelope: ByteArray, message: String) =
                assertEquals(message, assertFailsWith<IllegalArgumentException> { verifier.verify(envelope) }.message)
            rejects(storage.envelope("{}", format = "ESIM2"), "Unsupported signed envelope format")
            rejects(storage.envelope("{}", keyId = "other-key"), "Signing key is not trusted")
            // The payload {"a":"x…"} has 6 + 64 + 2 = 72 bytes, which is above the 64-byte limit.
            rejects(storage.envelope("{\"a\":\"${"x".repeat(64)}\"}"), "Signed payload size is invalid")
            // An empty envelope fails the size check before any parsing.
            rejects(ByteArray(0), "Signed envelope size is invalid")
            // 63 bytes, one short of the 64 bytes of an Ed25519 signature.
            val shortSignature = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(63))
            rejects(good.decodeToString().replace(Regex("\"signature\":\"[^\"]+\""), "\"signature\":\"$shortSignature\"").toByteArray(), "Ed25519 signature length is invalid")
            // Only the payload field changes, so the signature no longer matches and the final
            // check fails.
            rejects(storage.envelope("{}").decodeToString().replace("\"payload\":\"e30\"", "\"payload\":\"W10\"").toByteArray(), "Signed payload verification failed")
        }
    }
}
