/*
 * Adapts the JDK HttpClient to BinaryHttpClient. Each URI becomes a plain GET that returns the
 * status, the Content-Length and the streamed body. Connection failures are rethrown as an
 * IOException that keeps the cause.
 */
package am.easysale.hub.service

import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * BinaryHttpClient over java.net.http. Each get blocks the caller's thread until the response
 * headers arrive; the body is streamed and must be closed by the caller.
 */
class JdkBinaryHttpClient : BinaryHttpClient {
    /**
     * One client is built per instance and reused for every request. NORMAL follows redirects
     * except from HTTPS to HTTP.
     */
    private val client: HttpClient = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    override fun get(uri: URI): BinaryHttpResponse {
        val request = HttpRequest.newBuilder(uri).GET().build()
        val response: HttpResponse<InputStream> = try {
            client.send(request, HttpResponse.BodyHandlers.ofInputStream())
        } catch (exception: IOException) {
            // The query holds the API key, so only the scheme and host are named.
            throw IOException("Could not reach ${uri.scheme}://${uri.authority}", exception)
        }
        // A missing or unparsable Content-Length is reported as null.
        val contentLength = response.headers().firstValue("Content-Length").orElse(null)?.toLongOrNull()
        return BinaryHttpResponse(response.statusCode(), contentLength, response.body())
    }
}
