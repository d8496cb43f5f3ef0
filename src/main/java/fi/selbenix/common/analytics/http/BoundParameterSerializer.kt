/*
 * Reads a bound parameter from JSON for kotlinx.serialization. Only objects whose type field is
 * consent are accepted and become a BoundParameterConsent; any other or absent type throws
 * SerializationException. Encoding is not supported.
 */
package fi.selbenix.common.analytics.http

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal object BoundParameterSerializer : KSerializer<BoundParameter> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("BoundParameter")

    override fun deserialize(decoder: Decoder): BoundParameter {
        // The element is read as a JSON tree, so any non-JSON decoder fails this check with
        // IllegalArgumentException.
        require(decoder is JsonDecoder)

        val element = decoder.decodeJsonElement().jsonObject

        when (element["type"]?.jsonPrimitive?.content) {
            "consent" -> {
                // Unlike fromConfig, name and consent_key are read at the top level, and an absent
                // field throws NullPointerException instead of giving null.
                val name = element["name"]!!.jsonPrimitive.content
                val value = element["value"]!!.jsonObject
                val consentKey = element["consent_key"]!!.jsonPrimitive.content
                // These values are kotlinx JsonElement objects, whereas fromConfig stores Gson
                // elements.
                val ifConsent = value["if_consent_given"]!!
                val ifNoConsent = value["if_consent_not_given"]!!
                return BoundParameterConsent(name, consentKey, ifConsent, ifNoConsent)
            }
            else -> {}
        }

        throw SerializationException("No valid config found")
    }

    override fun serialize(encoder: Encoder, value: BoundParameter) {
        throw NotImplementedError()
    }
}
