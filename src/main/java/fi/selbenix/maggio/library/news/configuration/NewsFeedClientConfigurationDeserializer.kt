/*
 * Builds a NewsFeedClientConfiguration in two steps: Gson fills the Raw proxy, then fromRaw
 * converts it. A missing context or a null conversion result is reported as JsonParseException.
 */
package fi.selbenix.maggio.library.news.configuration

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException

import java.lang.reflect.Type

/**
 * A [JsonDeserializer] that handles [NewsFeedClientConfiguration].
 *
 * Uses [NewsFeedClientConfiguration.Raw] as a serialization proxy.
 */
class NewsFeedClientConfigurationDeserializer : JsonDeserializer<NewsFeedClientConfiguration> {
    @Throws(JsonParseException::class)
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): NewsFeedClientConfiguration {
        // The context is needed to parse Raw, so without it nothing can be read.
        if (context == null) {
            throw JsonParseException("Null context")
        }

        val raw = context.deserialize<NewsFeedClientConfiguration.Raw>(
            json,
            NewsFeedClientConfiguration.Raw::class.java
        )
        // When fromRaw returns null, the message carries the raw object's string form for
        // diagnosis.
        return NewsFeedClientConfiguration.fromRaw(raw) ?: run {
            throw JsonParseException("Couldn't convert raw to NewsFeedClientConfiguration: $raw")
        }
    }
}
