package fi.selbenix.maggio.library.news.remote

import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsFeedParser

/**
 * Reads one article of the remote article API, which has the shape of a feed's article.
 */
internal fun parseArticleBlock(data: String): NewsArticle = NewsFeedParser.parseArticle(data)
