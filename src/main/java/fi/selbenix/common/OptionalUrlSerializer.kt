/*
 * Encodes URLs as plain JSON strings and decodes them leniently, so one malformed URL becomes null
 * instead of failing the whole decode.
 */
package fi.selbenix.common

import java.net.URL
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A serializer that handles URLs.
 * On deserialization, invalid URLs will yield null.
 */
object OptionalUrlSerializer : KSerializer<URL?> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("URL", PrimitiveKind.STRING)

    /**
     * Any exception from reading or parsing is caught; for example "example.com", which has no
     * scheme, decodes to null.
     */
    override fun deserialize(decoder: Decoder) =
        runCatching { URL(decoder.decodeString()) }.getOrNull()

    override fun serialize(encoder: Encoder, value: URL?) = value.toString().let(encoder::encodeString)
}
