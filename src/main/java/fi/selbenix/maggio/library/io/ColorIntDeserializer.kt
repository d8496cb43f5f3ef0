/*
 * Gson deserializer that turns a color string into an Android color int, with or without a leading
 * "#". For example, "FF0000" becomes "#FF0000", which is red; input that cannot be parsed, or is
 * not a string, is logged and yields null.
 */
package fi.selbenix.maggio.library.io

import android.graphics.Color

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import fi.selbenix.common.Log

import java.lang.reflect.Type

class ColorIntDeserializer : JsonDeserializer<Int> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Int? {
        return try {
            var colorJson = json.asString
            // Named colors are also prefixed, so "red" becomes "#red", fails to parse and yields
            // null.
            if (!colorJson.startsWith("#")) {
                colorJson = "#$colorJson"
            }
            Color.parseColor(colorJson)
        } catch (e: Throwable) {
            Log.warn(e)
            null
        }
    }
}
