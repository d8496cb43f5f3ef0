package fi.selbenix.maggio.library.news

/**
 * Recently downloaded articles by publisher id and content hash, each with the time it was
 * stored. Not synchronized: NewsNetworking guards it with its own lock.
 */
class ArticleCache {
    data class CacheKey(val publisherId: String, val contentHash: String)

    class CachedArticle(val time: Long, val article: NewsNetworkingArticleData)

    /**
     * A LinkedHashMap keeps insertion order, oldest first; limitSize relies on that order to drop
     * the oldest entries.
     */
    private val articles = LinkedHashMap<CacheKey, CachedArticle>()

    fun article(key: CacheKey): CachedArticle? = articles[key]

    fun store(key: CacheKey, value: CachedArticle) {
        // Removing first moves a re-stored key to the end. A plain put would keep the key at its
        // old position, so it would be dropped as if it were old.
        articles.remove(key)
        articles[key] = value
    }

    /**
     * Drops the oldest stored articles until at most [count] are left.
     */
    fun limitSize(count: Int) {
        val iterator = articles.values.iterator()
        // A count of zero or less empties the cache.
        while (articles.size > count && iterator.hasNext()) {
            iterator.next()
            iterator.remove()
        }
    }

    fun removeArticlesOlderThan(ageMS: Long, now: Long) {
        // An article exactly ageMS old is kept; only older ones are removed.
        articles.values.removeAll { now - it.time > ageMS }
    }
}
