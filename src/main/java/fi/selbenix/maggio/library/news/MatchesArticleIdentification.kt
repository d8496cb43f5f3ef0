/*
 * Matches an identification to the feed article by publisherId alone; no other field is compared.
 */
package fi.selbenix.maggio.library.news

class MatchesArticleIdentification(private val article: NewsArticleFeedArticle) : Function1<NewsArticleIdentification, Boolean> {
    override fun invoke(identification: NewsArticleIdentification): Boolean {
        return identification.publisherId == article.publisherId
    }
}
