package fi.selbenix.maggio.library.news

/**
 * Gives the article swiper its articles batch by batch.
 */
interface NewsArticleSequenceSource {
    /**
     * Each call returns the swiper's following batch of articles.
     */
    suspend fun nextBatch(): List<NewsArticleBatchItem>
}
