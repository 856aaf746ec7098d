/*
 * Lets kotlinx.serialization store SemanticVersion as one JSON string rather than an object with
 * three fields.
 */
package am.easysale.hub.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Writes a SemanticVersion as its plain text form, for example "1.4.0".
 */
object SemanticVersionSerializer : KSerializer<SemanticVersion> {
    /**
     * Declared as a STRING primitive, which matches what serialize writes.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("am.easysale.hub.core.SemanticVersion", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: SemanticVersion) {
        encoder.encodeString(value.toString())
    }

    /**
     * Text that parse rejects, such as "1.4", makes decoding of the enclosing message fail.
     */
    override fun deserialize(decoder: Decoder): SemanticVersion = SemanticVersion.parse(decoder.decodeString())
}
