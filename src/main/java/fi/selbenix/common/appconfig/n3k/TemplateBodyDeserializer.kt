/*
 * Turns a JSON object into a TemplateBody by checking for a textStyle key, then an expression key,
 * and passing that key's value to the Gson context as the matching type.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.lang.reflect.Type

class TemplateBodyDeserializer : JsonDeserializer<TemplateBody> {
    override fun deserialize(jsonElement: JsonElement?, type: Type?, context: JsonDeserializationContext?): TemplateBody {
        if (context == null) {
            throw JsonParseException("Context required")
        }
        if (jsonElement !is JsonObject) {
            throw JsonParseException("Expected a JSON object for TemplateBody, got $jsonElement")
        }
        // Checked before expression, so an object holding both keys yields TextStyle; a key set to
        // JSON null still counts as present.
        jsonElement.get("textStyle")?.let { it: JsonElement ->
            return TemplateBody.TextStyle(context.deserialize(it, TextStyleTemplate::class.java))
        }
        jsonElement.get("expression")?.let { it: JsonElement ->
            return TemplateBody.Expression(context.deserialize(it, ExpressionTreeNode::class.java))
        }
        // Reached only when neither key exists, e.g. for an empty object {}.
        throw JsonParseException("Unrecognized TemplateBody type $jsonElement")
    }
}
