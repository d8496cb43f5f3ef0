/*
 * A Gson serializer that prints the analytics map with AnalyticsJsonWrapper and parses that text
 * back into a JsonElement; a null map becomes JSON null.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonParser
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import fi.selbenix.common.analytics.http.AnalyticsJsonWrapper
import java.lang.reflect.Type

/**
 * Writes an analytics context as the JSON object that analytics events carry.
 */
class AnalyticsSerializer : JsonSerializer<Map<String, Any>> {
    override fun serialize(src: Map<String, Any>?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement =
        src?.let { JsonParser.parseString(AnalyticsJsonWrapper(it).toString()) } ?: JsonNull.INSTANCE
}
