/*
 * Gson deserializer that turns a JSON array into a list of NewsAsset, skipping JSON null elements
 * with a warning instead of adding nulls. Each element is parsed by a private plain Gson instance
 * rather than the passed context, so adapters registered on the outer Gson do not apply. Non-array
 * input makes asJsonArray throw.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.news.model.NewsAsset

import java.lang.reflect.Type

class NewsAssetListDeserializer : JsonDeserializer<List<NewsAsset>> {
    private val gson = Gson()

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): List<NewsAsset>? {
        return if (json == null) {
            null
        } else {
            val deserialized = mutableListOf<NewsAsset>()
            for (jsonElement in json.asJsonArray) {
                if (jsonElement != JsonNull.INSTANCE) {
                    val asset = gson.fromJson(jsonElement, NewsAsset::class.java)
                    deserialized.add(asset)
                } else {
                    Log.warn { "Null elements in news asset list" }
                }
            }

            return deserialized
        }
    }
}
