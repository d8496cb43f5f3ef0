/*
 * Builds a JavaScript assignment that sets richie.injectedClientContext from analytics properties,
 * the local news feed ids and any context stored in InjectionContextProvider under a given id.
 * Every overload ends in the map-based generateMraidInjectionContext. The Single overloads either
 * use analytics without an article or first load the article by publisher and content hash through
 * news networking. A context is merged only if it was put into InjectionContextProvider.contexts
 * before the script is built.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.analytics.http.AnalyticsJsonWrapper
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.analytics.NewsArticleAnalyticsDataAggregator
import io.reactivex.Single
import java.util.concurrent.ConcurrentHashMap

fun generateMraidInjectionContext(injectionContextGuid: String?): Single<String> =
    Single.just(
        generateMraidInjectionContext(
            NewsArticleAnalyticsDataAggregator.configuredInstance?.analyticsContextJson().orEmpty(),
            injectionContextGuid
        )
    )

fun generateMraidInjectionContext(
    publisherId: String?,
    contentHash: String?,
    injectionContextGuid: String?
): Single<String> =
    publisherId?.let { publisher ->
        Provider.asyncSingle { newsNetworking.single }
            .flatMap { optionalNetworking ->
                optionalNetworking.value?.articleFeedArticle(publisher, contentHash)
            }.map { articleData ->
                generateMraidInjectionContext(
                    NewsArticleAnalyticsDataAggregator.configuredInstance?.analyticsContextJson(articleData.article)
                        .orEmpty(),
                    injectionContextGuid
                )
            }
    } ?: Single.just(
        generateMraidInjectionContext(
            NewsArticleAnalyticsDataAggregator.configuredInstance?.analyticsContextJson().orEmpty(),
            injectionContextGuid
        )
    )

fun generateMraidInjectionContext(article: NewsArticleFeedArticle, id: String?): String =
    generateMraidInjectionContext(
        NewsArticleAnalyticsDataAggregator.configuredInstance?.analyticsContextJson(article)
            .orEmpty(), id
    )

/**
 * Builds the script that sets the injected client context from the given analytics properties
 * and the stored injection context matching the given id.
 */
fun generateMraidInjectionContext(
    articleAnalyticsMap: Map<String, Any?>,
    withId: String?
): String {
    val contextMap = articleAnalyticsMap.toMutableMap()
    // Nests the existing entry one level deeper, so {"article": X} becomes {"article": {"article":
    // X}}; with no entry the inner value is null.
    contextMap["article"] = mutableMapOf("article" to contextMap["article"])
    contextMap["richie_local_news_ids"] = Provider.static.localNewsFeedIdListManager.ids
    if (withId != null) {
        // The stored context is merged last, so its keys override the analytics values, including
        // "article" and "richie_local_news_ids".
        InjectionContextProvider.contexts[withId]?.context?.also {
            contextMap.putAll(it)
        }
    }
    return "richie.injectedClientContext = ${AnalyticsJsonWrapper(contextMap)}"
}

class InjectionContext(val context: Map<String, Any?>)

/**
 * Client contexts that a page asks for by id in its mraid.js URL ("injectionContext-<id>").
 */
object InjectionContextProvider {
    /**
     * A ConcurrentHashMap lets contexts be registered and looked up from different threads.
     */
    val contexts: MutableMap<String, InjectionContext> = ConcurrentHashMap()
}
