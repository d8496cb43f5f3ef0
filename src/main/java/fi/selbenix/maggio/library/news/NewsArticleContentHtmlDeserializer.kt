/*
 * Gson deserializer that turns a JSON string into its UTF-8 bytes.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type
import java.nio.charset.StandardCharsets

class NewsArticleContentHtmlDeserializer : JsonDeserializer<ByteArray> {
    override fun deserialize(
        bodyElement: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): ByteArray? {
        // Any other element, including JSON null, numbers, booleans, objects and arrays, becomes
        // null.
        return if (
            bodyElement != null
            && bodyElement.isJsonPrimitive
            && bodyElement.asJsonPrimitive.isString
        ) {
            bodyElement.asString.toByteArray(StandardCharsets.UTF_8)
        } else {
            null
        }
    }
}
