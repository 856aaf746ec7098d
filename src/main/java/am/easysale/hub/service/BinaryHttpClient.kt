/*
 * Single-call HTTP GET contract; non-suspending, returns status, optional length and body stream.
 */
package am.easysale.hub.service

import java.net.URI

fun interface BinaryHttpClient {
    fun get(uri: URI): BinaryHttpResponse
}
