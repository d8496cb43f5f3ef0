/*
 * Groups news items under a title.
 */
package fi.selbenix.maggio.library.news

data class NewsItemSection(
    val title: String,
    val articles: List<NewsItem>,
)
