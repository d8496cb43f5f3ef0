/*
 * Writes a Guid as its normalized string and reads it back through Guid.newGuid, so decoded values
 * get the same lowercasing and normalization. An empty or over-long string makes deserialize throw
 * a plain Exception.
 */
package fi.selbenix.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object GuidSerializer : KSerializer<Guid> {
    override fun serialize(encoder: Encoder, value: Guid) {
        "$value".let(encoder::encodeString)
    }

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("fi.selbenix.common.Guid", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): Guid =
        decoder.decodeString().let { Guid.newGuid(it) } ?: throw Exception("Invalid guid")
}
