package fi.selbenix.maggio.library.news

/**
 * An entry of the article swiper's table of contents: a tab (level 0) or a section (level 1) and
 * the 1-based position of its first article.
 */
data class TocViewEntry(
    val title: String,
    val level: Int,
    val position: Int,
)
