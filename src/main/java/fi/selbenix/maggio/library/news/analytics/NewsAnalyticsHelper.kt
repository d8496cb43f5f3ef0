/*
 * Builds analytics events for news articles by attaching the article's raw values under a single
 * "article" key, either from an article passed in or after fetching it by publisher and content
 * hash. articleEventWithName adds gesture, navigation and paymeter attributes, and
 * onArticlesViewClosed hands the resulting Single to LibraryAnalytics.
 */
package fi.selbenix.maggio.library.news.analytics

import com.fasterxml.jackson.databind.ObjectMapper

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.ui.NavigationSource
import io.reactivex.Single

import java.util.HashMap

/**
 * Resolves the networking instance asynchronously, fetches the feed article by publisher and
 * content hash, and passes it to the overload that attaches its attributes.
 */
internal fun libraryEventWithArticleParameters(
    sourceEvent: Event,
    publisherId: String,
    contentHash: String?,
): Single<Event> = Provider
    .asyncSingle { newsNetworking.single }
    .flatMap { it.value?.articleFeedArticle(publisherId, contentHash) }
    .map { it.article }
    .flatMap { libraryEventWithArticleParameters(sourceEvent, it) }

internal fun libraryEventWithArticleParameters(
    sourceEvent: Event,
    article: NewsArticleFeedArticle,
): Single<Event> {
    val parameters = analyticsParametersFromArticleFeedArticle(article)
    var event = sourceEvent
    // parameters always holds exactly one entry, so this loop adds only the "article" attribute;
    // each withAttribute result replaces event.
    for ((key, value) in parameters) {
        event = event.withAttribute(key, value)
    }
    return Single.fromCallable { event }
}

internal fun analyticsDataFromArticle(article: NewsArticleFeedArticle): Map<String, Any>? {
    return article.rawValues
}

internal fun analyticsParametersFromArticleFeedArticle(article: NewsArticleFeedArticle): Map<String, Any> {
    //Wrap all article analytics data under the "article" key
    val articleData: Map<String, Any> = article.rawValues ?: mapOf()
    // Articles without raw values still get the key, mapped to an empty map.
    return mapOf(Pair("article", articleData))
}

/**
 * Parses the tab's analyticsData JSON into a map; a null configuration or any parse failure
 * returns null.
 */
internal fun analyticsSectionDataFromTabConfig(configuration: TabConfiguration?): HashMap<*, *>? {
    if (configuration == null) {
        return null
    }

    val objectMapper = ObjectMapper()
    val sectionData: HashMap<*, *>?

    try {
        sectionData = objectMapper.readValue(
            configuration.analyticsData,
            HashMap::class.java
        )
    } catch (ignored: Exception) {
        return null
    }
    return sectionData
}

internal fun articleEventWithName(
    eventName: String,
    article: NewsArticle,
    navigationSource: NavigationSource,
    gesture: Gesture,
    section: String,
    paymeterRemainingCount: Int,
    paymeterConsumedCount: Int,
    freeArticlesForPeriod: Int,
    paymeterConsumed: Boolean,
): Single<Event> {
    // NavigationSource is lowercased, so a toString of "Feed" is sent as "feed".
    val sourceEvent = Event.create(eventName)
        .withAttribute("Gesture", gesture.value)
        .withAttribute("NavigationSource", navigationSource.toString().lowercase())
        .withAttribute("Section", section)
        .withAttribute("PaymeterRemainingCount", paymeterRemainingCount)
        .withAttribute("PaymeterConsumedCount", paymeterConsumedCount)
        .withAttribute("FreeArticlesForPeriod", freeArticlesForPeriod)
        .withAttribute("PaymeterConsumed", paymeterConsumed)
    return libraryEventWithArticleParameters(sourceEvent, article.publisherId, article.contentHash)
}

internal fun onArticlesViewClosed(
    article: NewsArticle,
    navigationSource: NavigationSource,
    gesture: Gesture,
    section: String,
    paymeterRemainingCount: Int,
    paymeterConsumedCount: Int,
    freeArticlesForPeriod: Int,
    paymeterConsumed: Boolean,
) {
    val closedEvent =
        articleEventWithName(
            "Article: closed",
            article,
            navigationSource,
            gesture,
            section,
            paymeterRemainingCount,
            paymeterConsumedCount,
            freeArticlesForPeriod,
            paymeterConsumed
        )
    // This call does not wait on the Single; whether and when the article lookup runs is up to
    // LibraryAnalytics.write.
    LibraryAnalytics.write(closedEvent)
}
