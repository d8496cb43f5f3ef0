package fi.selbenix.maggio.library.news

/**
 * The place of an item in a laid out news list: its row, and its place in the row.
 */
data class NewsListIndex(
    val row: Int,
    val item: Int,
)
