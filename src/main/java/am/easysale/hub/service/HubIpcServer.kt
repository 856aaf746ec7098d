/*
 * Handles one request and response exchange over a pair of streams: it reads one frame, decodes a
 * request, runs the command through the handler and writes back an encoded response with the same
 * requestId. Only then does it call afterResponse. HubIpcServer pairs a suspending serve entry
 * point with close.
 */
package am.easysale.hub.service

import am.easysale.hub.core.HubFrameIo
import am.easysale.hub.core.HubResponse
import am.easysale.hub.core.HubResult
import am.easysale.hub.core.HubWireCodec
import java.io.InputStream
import java.io.OutputStream
import kotlin.coroutines.cancellation.CancellationException

interface HubIpcServer : AutoCloseable {
    suspend fun serve()
}

suspend fun handleHubIpcSession(
    input: InputStream,
    output: OutputStream,
    handler: HubCommandHandler,
) {
    val request =
        try {
            HubWireCodec.decodeRequest(HubFrameIo.readFrame(input))
        } catch (exception: Exception) {
            // Any failure while reading or decoding the frame ends the session silently, because
            // without a decoded requestId no reply can be matched.
            return
        }
    val result =
        try {
            handler.execute(request.command)
        } catch (exception: CancellationException) {
            // A cancelled session stops here: no reply is written and afterResponse does not run.
            throw exception
        } catch (exception: Exception) {
            // Other handler exceptions become a generic INTERNAL_ERROR reply, so the client still
            // gets an answer that carries no exception detail.
            HubResult.Failure(
                "INTERNAL_ERROR",
                "Hub Service failed to process the request",
            )
        }
    val response = HubResponse(requestId = request.requestId, result = result)
    HubFrameIo.writeFrame(output, HubWireCodec.encodeResponse(response))
    handler.afterResponse(request.command, result)
}
