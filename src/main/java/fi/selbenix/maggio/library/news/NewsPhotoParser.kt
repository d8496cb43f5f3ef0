/*
 * Gson deserializer that turns a JSON object into a NewsPhoto, reading the string fields through
 * parseString and the flags and analytics blob directly from the object. Only remote_url is
 * required: without it, deserialization throws instead of returning a photo.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import fi.selbenix.maggio.library.news.model.NewsPhoto
import java.lang.reflect.Type

internal class NewsPhotoParser : JsonDeserializer<NewsPhoto> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        ctx: JsonDeserializationContext,
    ): NewsPhoto {
        val jso = json.asJsonObject
        val remoteUrl = parseString("remote_url", jso)
        val caption = parseString("caption", jso)
        val localName = parseString("local_name", jso)
        val publisherRemoteUrl = parseString("publisher_remote_url", jso)
        // Absent keys fall back to defaults: required_by_html becomes true and
        // scale_to_device_dimensions becomes false.
        val requiredByHtml = jso["required_by_html"]?.asBoolean ?: true
        // analytics_data is kept as its JSON text, not parsed here; PhotoGalleryAnalytics reads it
        // back into a map when it sends events.
        val analyticsData: String? = jso["analytics_data"]?.toString()
        val scaleToDeviceDimensions = jso["scale_to_device_dimensions"]?.asBoolean ?: false
        if (remoteUrl != null) {
            return NewsPhoto(
                remoteUrl,
                caption,
                localName,
                publisherRemoteUrl,
                requiredByHtml,
                analyticsData,
                scaleToDeviceDimensions,
            )
        } else {
            throw Exception("Invalid NewsArticle dict")
        }
    }
}
