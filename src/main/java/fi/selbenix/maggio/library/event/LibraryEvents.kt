/*
 * Analytics helpers that each build one named event with a fixed set of attributes and pass it to
 * LibraryAnalytics through a shared private writer.
 */
package fi.selbenix.maggio.library.event

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventKeys
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle

/**
 * The pairs become the event's mutable attribute map. A repeated key keeps its last value, and
 * null values stay in the map.
 */
private fun write(name: String, vararg attributes: Pair<String, Any?>) {
    LibraryAnalytics.write(Event(name, mutableMapOf(*attributes)))
}

fun onSectionFrontOpen(gesture: Gesture, tabIdentifier: String, tabName: String, analyticsData: String?) {
    write(
        "Section front: open",
        "Gesture" to gesture.value,
        "TabIdentifier" to tabIdentifier,
        LibraryEventKeys.ATTRIBUTE_SECTION to tabName,
        "AnalyticsData" to analyticsData
    )
}

fun onDidNavigateToAppTab(tabIdentifier: String) {
    write("Did navigate to app tab", "TabIdentifier" to tabIdentifier)
}

fun onSettingsExternalLinkTapped(url: String) {
    write("Settings: external link tapped", LibraryEventKeys.ATTRIBUTE_ARTICLE_URL to url)
}

fun onShareSheetOpen(article: NewsArticleFeedArticle) {
    write(
        "Article: share sheet open",
        LibraryEventKeys.ATTRIBUTE_ARTICLE_ID to article.publisherId,
        LibraryEventKeys.ATTRIBUTE_ARTICLE_TITLE to article.title
    )
}

/**
 * With a null article the id and title attributes are still written, with null values.
 */
fun onArticleShared(packageName: String, article: NewsArticleFeedArticle?) {
    write(
        "Article: shared",
        "ShareTarget" to packageName,
        LibraryEventKeys.ATTRIBUTE_ARTICLE_ID to article?.publisherId,
        LibraryEventKeys.ATTRIBUTE_ARTICLE_TITLE to article?.title
    )
}
