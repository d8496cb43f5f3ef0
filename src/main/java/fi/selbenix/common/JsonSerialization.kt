/*
 * Builds kotlinx Json instances that decode leniently (unknown keys ignored, absent nullable
 * fields allowed, enum names matched case-insensitively) and resolve URI, Guid, UUID and Any
 * through contextual serializers; the shared default is built on first access.
 */
package fi.selbenix.common

import java.net.URI
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.SerializersModuleBuilder

object JsonSerialization {
    val default: Json by lazy {
        create()
    }

    fun create(serializersModuleBuilder: SerializersModuleBuilder.() -> Unit = {}): Json {
        val decoderConfiguration: JsonBuilder.() -> Unit = {
            ignoreUnknownKeys = true
            explicitNulls = false
            decodeEnumsCaseInsensitive = true
            serializersModule = SerializersModule {
                contextual(URI::class, UriSerializer)
                contextual(Guid::class, GuidSerializer)
                contextual(UUID::class, UuidSerializer)
                contextual(Any::class, AnySerializer)

                // Runs after the built-in registrations, so callers can add contextual serializers
                // for further types.
                serializersModuleBuilder()
            }
        }
        return Json(builderAction = decoderConfiguration)
    }
}
