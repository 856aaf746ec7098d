/*
 * Serves objects from an in-memory map through a loopback HTTP server laid out like the Firebase
 * Storage download URL, and signs payloads with an Ed25519 key made for each instance. Tests put
 * raw bytes into objects, or call publishCatalog and publishProducts, which wrap JSON in a signed
 * envelope at the paths that settings names. settings then points HubServiceSettings at this
 * server and key, and close stops the server.
 */
package am.easysale.hub.service

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/**
 * Test helper: a Firebase Storage download endpoint on 127.0.0.1 serving [objects] by object path,
 * and an Ed25519 key that signs ESIM1 envelopes trusted through [trustAnchor].
 */
class LoopbackStorage : AutoCloseable {
    val objects = ConcurrentHashMap<String, ByteArray>()
    /**
     * A new key pair for each instance, so envelopes verify only against this instance's
     * trustAnchor.
     */
    private val keyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    val trustAnchor = CatalogTrustAnchor("test-key", Base64.getEncoder().encodeToString(keyPair.public.encoded))
    /**
     * Port 0 lets the system choose a free port, which settings reads back through server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v0/b/test-bucket/o/") { exchange ->
            val encoded = exchange.requestURI.rawPath.removePrefix("/v0/b/test-bucket/o/")
            // The object path arrives URL-encoded as one segment, so v3%2Finstall%2Fcatalog.esim1
            // decodes to v3/install/catalog.esim1.
            val body = objects[URLDecoder.decode(encoded, StandardCharsets.UTF_8)]
            // A missing object, or any query other than exactly alt=media with the test key, gets
            // 404 with no body (length -1).
            if (body == null || exchange.requestURI.rawQuery != "alt=media&key=test-key") {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            exchange.close()
        }
        start()
    }

    fun settings(dataRoot: Path) = HubServiceSettings(
        firebase = FirebaseStorageConfig("test-bucket", "test-key", endpoint = "http://127.0.0.1:${server.address.port}"),
        catalogObjectPath = "v3/install/catalog.esim1",
        productsObjectPath = "v3/install/products.esim1",
        dataRoot = dataRoot,
        socketPath = dataRoot.resolve("hub.sock"),
        namedPipeId = "test",
        allowFilesystemTestRuntime = true,
        trustAnchor = trustAnchor,
    )

    /**
     * keyId and format can be overridden to build envelopes that differ from the trusted ones;
     * payload and signature are base64url without padding, and the signature covers the raw
     * payload bytes.
     */
    fun envelope(payload: String, keyId: String = trustAnchor.keyId, format: String = "ESIM1"): ByteArray {
        val bytes = payload.toByteArray()
        val signature = Signature.getInstance("Ed25519").apply { initSign(keyPair.private); update(bytes) }.sign()
        val encoder = Base64.getUrlEncoder().withoutPadding()
        return """{"format":"$format","keyId":"$keyId","payload":"${encoder.encodeToString(bytes)}","signature":"${encoder.encodeToString(signature)}"}"""
            .toByteArray()
    }

    fun publishCatalog(releasesJson: String) {
        objects["v3/install/catalog.esim1"] = envelope("""{"channel":"STABLE","products":[$releasesJson]}""")
    }

    fun publishProducts(definitionsJson: String) {
        objects["v3/install/products.esim1"] = envelope("""{"products":[$definitionsJson]}""")
    }

    override fun close() = server.stop(0)
}

/**
 * Lower-case hex with two digits per byte, the form that the catalog's sha256 fields use.
 */
fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
