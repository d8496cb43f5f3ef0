/*
 * Turns a JSON string into a RemoteReporting.Action: "enable" and "disable" map to their matching
 * objects, and it only supports decoding, never encoding.
 */
package fi.selbenix.common.appconfig

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

internal object ActionSerializer : KSerializer<RemoteReporting.Action> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Action", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): RemoteReporting.Action {
        // Throws IllegalArgumentException when the decoder does not read JSON.
        require(decoder is JsonDecoder)

        // Matching is exact, so any other string, including "Enable", fails with
        // IllegalStateException naming it.
        return when (val action = decoder.decodeString()) {
            "enable" -> RemoteReporting.Action.Enable
            "disable" -> RemoteReporting.Action.Disable
            else -> error("Unknown action: $action")
        }
    }

    override fun serialize(encoder: Encoder, value: RemoteReporting.Action) {
        throw NotImplementedError()
    }
}
