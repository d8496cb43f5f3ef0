/*
 * Decodes an SdkConfig subtype from JSON, optionally taking it from an object nested under
 * nestedConfigKey. deserialize reads the whole element as a JSON object, picks the nested object
 * when that key is present and falls back to the root otherwise, then passes the chosen object to
 * the wrapped configSerializer. It only works with a JSON decoder, and encoding always throws.
 */
package fi.selbenix.common.appconfig

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonObject

class SdkConfigSerializer<T : SdkConfig>(
    private val configSerializer: KSerializer<T>,
    private val nestedConfigKey: String? = null
) : KSerializer<T> {

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("SdkConfig", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): T {
        // Any non-JSON format fails here with IllegalArgumentException, because decodeJsonElement
        // and the json instance are only available on JsonDecoder.
        require(decoder is JsonDecoder)

        val rootObject = decoder.decodeJsonElement().jsonObject
        // Use the nested object when present, otherwise the root object itself
        val target = nestedConfigKey?.let { key ->
            rootObject[key]?.jsonObject
        } ?: rootObject

        return decoder.json.decodeFromJsonElement(configSerializer, target)
    }

    override fun serialize(encoder: Encoder, value: T) {
        throw NotImplementedError("Serialization is not supported")
    }
}
