/*
 * Turns a JSON object into a RemoteReporting.Matcher by checking its keys in a fixed order: all,
 * then context_key, then message_has_prefix, with None as the fallback.
 */
package fi.selbenix.common.appconfig

import fi.selbenix.common.has
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object MatcherSerializer : KSerializer<RemoteReporting.Matcher> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Matcher")

    override fun deserialize(decoder: Decoder): RemoteReporting.Matcher {
        // Only JSON input is handled; any other decoder fails this require.
        require(decoder is JsonDecoder)

        val element = decoder.decodeJsonElement()
        val jsonObject = element.jsonObject

        // The "all" key wins over every other key, but only when its value is boolean true, so
        // {"all": false} falls through to the later checks.
        if (jsonObject.has("all") &&
            jsonObject["all"]?.jsonPrimitive?.boolean == true) {
            return RemoteReporting.Matcher.All
        }

        if (jsonObject.has("context_key")) {
            val key = jsonObject["context_key"]?.jsonPrimitive?.content ?: throw SerializationException("context_key is not string")

            // For example, {"context_key":"a","context_value":"b"} gives ContextKeyValue("a","b"),
            // while {"context_key":"a"} alone gives ContextKey("a").
            if (jsonObject.has("context_value")) {
                val value = jsonObject["context_value"]?.jsonPrimitive?.content!!
                return RemoteReporting.Matcher.ContextKeyValue(key, value)
            }

            return RemoteReporting.Matcher.ContextKey(key)
        }

        if (jsonObject.has("message_has_prefix")) {
            val prefix = jsonObject["message_has_prefix"]?.jsonPrimitive?.content!!
            return RemoteReporting.Matcher.MessagePrefix(prefix)
        }

        // An object with none of the recognized keys yields None rather than an error.
        return RemoteReporting.Matcher.None
    }

    override fun serialize(encoder: Encoder, value: RemoteReporting.Matcher) {
        TODO()
    }
}
