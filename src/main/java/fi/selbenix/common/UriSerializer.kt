/*
 * Lets kotlinx.serialization store java.net.URI values as plain strings: encoding writes the URI's
 * toString form and decoding parses that text back through the URI constructor.
 */
package fi.selbenix.common

import java.net.URI

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object UriSerializer : KSerializer<URI> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("URI", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): URI {
        // Text that is not a valid URI makes the constructor throw URISyntaxException to the
        // caller.
        return URI(decoder.decodeString())
    }

    override fun serialize(encoder: Encoder, value: URI) {
        encoder.encodeString(value.toString())
    }
}
