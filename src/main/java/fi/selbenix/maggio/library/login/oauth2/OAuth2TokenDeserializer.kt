package fi.selbenix.maggio.library.login.oauth2

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/** Reads a token given as a JSON string into an [OAuth2Token]. */
class OAuth2TokenDeserializer : JsonDeserializer<OAuth2Token<*>> {
    /**
     * asString throws for a JSON object or array, so only a primitive token deserializes.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): OAuth2Token<*> =
        OAuth2Token<Any>(json.asString)
}
