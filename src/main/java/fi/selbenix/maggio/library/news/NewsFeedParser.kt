/*
 * Turns JSON into NewsFeed and NewsArticle objects with Gson, then fills in indexes and publisher
 * ids the JSON left out. feedGson routes each NewsItem by its keys, and articles go through
 * parseArticle, which also copies the article's and its children's JSON into rawValues maps. After
 * parsing, the list helpers number articles depth-first and give a generated publisher id to
 * articles that have none. Top-level helpers read single fields or whole field maps.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import fi.selbenix.common.appconfig.DateParser
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.model.NewsPhoto
import java.util.Date

/**
 * Reads news feeds and single articles from their JSON. A feed item with an "ad_provider" is a
 * banner ad, any other an article; each article keeps its JSON values as rawValues.
 */
object NewsFeedParser {
    /**
     * Type used to read an article's JSON object into its rawValues map.
     */
    private val rawValuesType = object : TypeToken<Map<String, Any?>>() {}.type

    /**
     * Used inside feedGson's NewsItem deserializer to read the concrete item class.
     */
    private val articleGson: Gson = GsonBuilder()
        .registerTypeAdapter(Date::class.java, DateParser())
        .create()

    private val feedGson: Gson = GsonBuilder()
        .registerTypeAdapter(Date::class.java, DateParser())
        .registerTypeAdapter(NewsItem::class.java, JsonDeserializer { json, _, _ ->
            val jso = json.asJsonObject
            // Having the key is enough, even with a JSON null value.
            if (jso.has("ad_provider")) {
                articleGson.fromJson(jso, NewsBannerAd::class.java)
            } else {
                parseArticle(jso)
            }
        })
        .create()

    /**
     * Children are matched to their JSON by position; zip stops at the shorter list.
     */
    private fun parseArticle(jso: JsonObject): NewsArticle =
        articleGson.fromJson(jso, NewsArticle::class.java).also { article ->
            article.rawValues = articleGson.fromJson(jso, rawValuesType)
            jso.getAsJsonArray("children")?.let { children ->
                article.children?.zip(children.map { it.asJsonObject })?.forEach { (child, childJso) ->
                    child.rawValues = articleGson.fromJson(childJso, rawValuesType)
                }
            }
        }

    /**
     * A null argument throws "No feed data", and a null result from Gson throws "Empty feed".
     */
    fun parseNewsFeed(json: String?): NewsFeed {
        val feed = feedGson.fromJson(json ?: throw Exception("No feed data"), NewsFeed::class.java)
            ?: throw Exception("Empty feed")
        // Articles without a publisher id get one from the feed's text and their order, so the
        // same feed read again gives them the same ids.
        var generated = 0
        // When items is null, no indexes or ids are assigned.
        feed.items?.run {
            addIndexesToArticles()
            // The counter advances only for articles lacking feedPublisherId, in depth-first
            // order, e.g. "h-0" then "h-1", where h is the text's hash.
            addPublisherIdToArticles { "${json.hashCode()}-${generated++}" }
        }
        return feed
    }

    /**
     * The article gets index 0 and its children 1, 2 and so on, unless all already have original
     * indexes.
     */
    fun parseArticle(json: String): NewsArticle =
        parseArticle(JsonParser.parseString(json).asJsonObject).also {
            listOf(it).addIndexesToArticles()
        }

    fun emptyFeed(url: String? = null) = NewsFeed(url = url, items = emptyList())

    /**
     * Builds a new Gson on each call, and unlike the other two instances it registers a NewsPhoto
     * adapter.
     */
    fun singleArticleGson(): Gson = GsonBuilder()
        .registerTypeAdapter(Date::class.java, DateParser())
        .registerTypeAdapter(NewsPhoto::class.java, NewsPhotoParser())
        .create()
}

/**
 * Returns null when the text is valid JSON but not an object; Gson reads JSON numbers in the map
 * as Double.
 */
internal fun String.parseArticleFields(): Map<String, Any>? =
    JsonParser.parseString(this).takeIf { it.isJsonObject }?.let {
        Gson().fromJson<Map<String, Any>>(it, object : TypeToken<Map<String, Any>>() {}.type)
    }

/**
 * A missing key or a JSON null value gives null.
 */
internal fun parseString(name: String, jso: JsonObject): String? =
    jso[name]?.takeUnless { it.isJsonNull }?.asString

/**
 * Assigns sequential original indexes to the articles and their children, unless every article
 * already has one.
 */
internal fun List<NewsItem>.addIndexesToArticles() {
    // Existing indexes are kept only when every article and child has one; otherwise all are
    // overwritten.
    if (this.allArticlesHaveOriginalIndexes()) {
        return
    }
    var index = -1
    // Starting at -1 makes the first index 0; e.g. [A with children B, C, then D] gives A0, B1,
    // C2, D3. Ads also use up an index, since next() is called before the type check.
    this.addIndexes(next = { ++index })
}

private fun List<NewsItem>.addIndexes(next: () -> Int) {
    forEach { article ->
        val i = next()
        (article as? NewsArticle)?.run {
            overriddenOriginalIndex = i
            children?.addIndexes(next)
        }
    }
}

/**
 * Children are visited whether or not their parent already had an id.
 */
internal fun List<NewsItem>.addPublisherIdToArticles(next: () -> String) {
    forEach { article ->
        (article as? NewsArticle)?.run {
            if (feedPublisherId == null) {
                overriddenPublisherId = next()
            }
            children?.addPublisherIdToArticles(next)
        }
    }
}

/**
 * The return inside the inline forEach exits this function with false; otherwise forEach completes
 * and let yields true, so an empty list or a list of only ads gives true.
 */
private fun List<NewsItem>.allArticlesHaveOriginalIndexes(): Boolean =
    forEach { article ->
        (article as? NewsArticle)?.run {
            when {
                feedOriginalIndex == null -> return false
                else -> {
                    val children = this.children
                    if (children != null && !children.allArticlesHaveOriginalIndexes()) return false
                }
            }
        }
    }.let { true }
