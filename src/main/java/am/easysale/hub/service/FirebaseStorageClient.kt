/*
 * Builds Firebase Storage download URIs from the configured endpoint, bucket and key, and fetches
 * objects over HTTP. objectUri checks each path against the approved prefix before any request is
 * sent. openObject hands the open body to the caller. readObject buffers a bounded body and closes
 * it on every path, including failures.
 */
package am.easysale.hub.service

import java.io.InputStream
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class FirebaseStorageClient(
    private val config: FirebaseStorageConfig,
    private val http: BinaryHttpClient = JdkBinaryHttpClient(),
) {
    fun openObject(objectPath: String): InputStream {
        val response = http.get(objectUri(objectPath))
        // On a non-2xx status the body is closed here, because the caller never receives it.
        if (response.statusCode !in 200..299) {
            response.body.close()
            throw IllegalStateException(
                "Firebase Storage request failed with HTTP ${response.statusCode}",
            )
        }
        return response.body
    }

    fun readObject(
        objectPath: String,
        maximumBytes: Int,
    ): ByteArray {
        require(maximumBytes > 0) { "Maximum object size must be positive" }
        val response = http.get(objectUri(objectPath))
        try {
            require(response.statusCode in 200..299) {
                "Firebase Storage request failed with HTTP ${response.statusCode}"
            }
            // A declared Content-Length over the limit fails early. When no length is given, the
            // bounded read below still enforces the limit.
            response.contentLength?.let { length ->
                require(length in 0..maximumBytes) {
                    "Firebase Storage object exceeds allowed size"
                }
            }
            // Read one extra byte to detect bodies larger than the limit.
            val body = response.body.readNBytes(maximumBytes + 1)
            // With maximumBytes 1048576, receiving 1048577 bytes shows the object is larger, so it
            // is rejected.
            require(body.size <= maximumBytes) { "Firebase Storage object exceeds allowed size" }
            return body
        } finally {
            response.body.close()
        }
    }

    internal fun objectUri(objectPath: String): URI {
        validateObjectPath(objectPath)
        // URLEncoder turns spaces into '+', which are changed to %20. Slashes become %2F, so the
        // whole path forms one segment after /o/.
        val encodedPath = URLEncoder.encode(objectPath, StandardCharsets.UTF_8)
            .replace("+", "%20")
        return URI.create(
            "${config.endpoint}/v0/b/${config.bucket}/o/" +
                "$encodedPath?alt=media&key=${config.apiKey}",
        )
    }

    private fun validateObjectPath(objectPath: String) {
        require(
            objectPath.startsWith(config.approvedPrefix) &&
                objectPath.length > config.approvedPrefix.length &&
                !objectPath.startsWith("/") &&
                !objectPath.contains('\\') &&
                objectPath.split('/').none { segment -> segment == ".." },
        ) { "Firebase object path is outside the approved Hub prefix" }
    }
}
