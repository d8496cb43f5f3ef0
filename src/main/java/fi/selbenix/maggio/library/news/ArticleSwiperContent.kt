package fi.selbenix.maggio.library.news

/**
 * The articles that the article swiper pages through, with the table of contents of their tabs
 * and sections, the feed file they came from and the tab identifier of each feed URL.
 */
data class ArticleSwiperContent(
    val articles: List<NewsArticle>,
    val sections: List<TocViewEntry> = emptyList(),
    val contentFilePath: String? = null,
    val tabIdentifiers: Map<String, String> = emptyMap(),
)
