/*
 * Value holder for an HTTP status code, a nullable content length and body stream.
 */
package am.easysale.hub.service

import java.io.InputStream

data class BinaryHttpResponse(
    val statusCode: Int,
    val contentLength: Long?,
    val body: InputStream,
)
