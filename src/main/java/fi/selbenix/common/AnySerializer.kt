/*
 * Turns arbitrary JSON into plain Kotlin values. deserialize reads the raw JsonElement, and
 * deserializeJsonElement walks it recursively: strings become String, literals become Boolean,
 * Int, Long, Float or Double, objects become mutable maps and arrays become lists. Only a
 * JsonDecoder is accepted.
 */
package fi.selbenix.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

object AnySerializer : KSerializer<Any> {
    override fun serialize(encoder: Encoder, value: Any) {
        TODO()
    }

    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Any")

    override fun deserialize(decoder: Decoder): Any {
        // The element tree below comes from JsonDecoder, so any other format fails here with
        // IllegalArgumentException.
        require(decoder is JsonDecoder)
        val element = decoder.decodeJsonElement()
        return deserializeJsonElement(element)
    }

    private fun deserializeJsonElement(element: JsonElement): Any {
        return when (element) {
            is JsonPrimitive -> {
                when {
                    // Quoted values stay text, so "42" in quotes comes back as a String, not an
                    // Int.
                    element.isString -> element.content
                    // Unquoted true or false, matched ignoring case, is tested before the number
                    // branches.
                    element.content.equals("true", ignoreCase = true) ||
                            element.content.equals("false", ignoreCase = true) ->
                        element.boolean
                    // Numbers take the narrowest type that fits: 7 gives Int, and 3000000000
                    // overflows Int but fits Long.
                    element.intOrNull != null -> element.int
                    element.longOrNull != null -> element.long
                    // A decimal stays Float only when Float holds it exactly; any other becomes
                    // Double, so no precision is lost.
                    element.content.toFloatOrNull()?.takeIf { it.toDouble() == element.content.toDouble() } != null ->
                        element.content.toFloat()
                    // For example, 0.1 lands here because the Float 0.1 widens to
                    // 0.10000000149011612. A JSON null has content null, fails every branch and
                    // ends in the exception below.
                    element.content.toDoubleOrNull() != null ->
                        element.content.toDouble()
                    else -> throw SerializationException("Unknown primitive type: $element")
                }
            }
            is JsonObject -> mutableMapOf<String, Any>().also {
                // Each member is converted recursively, and the map takes non-null values, so a
                // null member throws.
                for ((key, value) in element) {
                    it[key] = deserializeJsonElement(value)
                }
            }
            is JsonArray -> element.map { deserializeJsonElement(it) }
            else -> throw SerializationException("Unknown element type: $element")
        }
    }
}
