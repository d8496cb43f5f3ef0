/*
 * Turns the article's paywall access into three booleans, isNoAccess, isFree and isMetered, of
 * which at most one is true; any other name gives null.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.news.NewsArticle

class EvaluationNamespaceMeteredPaywallAccessWrapper(
    val access: NewsArticle.MeteredPaywallAccess,
) : EvaluationNamespace {
    override fun get(name: String): Any? = when (name) {
        "isNoAccess" -> access == NewsArticle.MeteredPaywallAccess.NO_ACCESS
        "isFree" -> access == NewsArticle.MeteredPaywallAccess.FREE
        "isMetered" -> access == NewsArticle.MeteredPaywallAccess.METERED
        else -> null
    }
}
