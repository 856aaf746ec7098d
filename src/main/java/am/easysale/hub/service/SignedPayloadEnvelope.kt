/*
 * Holds a signed payload's format tag, key id, payload and signature as serializable strings.
 */
package am.easysale.hub.service

import kotlinx.serialization.Serializable

@Serializable
internal data class SignedPayloadEnvelope(
    val format: String,
    val keyId: String,
    val payload: String,
    val signature: String,
)
