/*
 * Converts between UTF-8 JSON bytes and the IPC types, offering only request decoding and response
 * encoding.
 */
package am.easysale.hub.core

import kotlinx.serialization.json.Json

/**
 * JSON encoding of the Hub IPC messages; the subclass name goes in the "type" field.
 */
object HubWireCodec {
    private val json = Json {
        // Writes fields that still hold their defaults, such as a null failureCode, so every field
        // appears in the JSON.
        encodeDefaults = true
        classDiscriminator = "type"
    }

    /**
     * Throws SerializationException on bytes that are not a valid request.
     */
    fun decodeRequest(bytes: ByteArray): HubRequest =
        json.decodeFromString(HubRequest.serializer(), bytes.decodeToString())

    fun encodeResponse(response: HubResponse): ByteArray =
        json.encodeToString(HubResponse.serializer(), response).encodeToByteArray()
}
