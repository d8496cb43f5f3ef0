package fi.selbenix.maggio.library.news

/**
 * Assigns sequential original indexes to the articles and their children, unless every article
 * already has one.
 */
internal fun List<NewsItem>.addIndexesToArticles() {
    if (this.allArticlesHaveOriginalIndexes()) {
        return
    }
    // Starts at -1 so the first call to next yields 0.
    var index = -1
    this.addIndexes(next = { ++index })
}

private fun List<NewsItem>.addIndexes(next: () -> Int) {
    // Every item uses up an index, even one that is not an article, so article indexes can skip
    // numbers.
    forEach { article ->
        val i = next()
        (article as? NewsArticle)?.run {
            overriddenOriginalIndex = i
            // Children share the same counter: a parent at 0 with two children gives 0, 1, 2, and
            // its next sibling gets 3.
            children?.addIndexes(next)
        }
    }
}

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
 * Returns false as soon as an article or nested child lacks a feed index; an empty list counts as
 * complete.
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
