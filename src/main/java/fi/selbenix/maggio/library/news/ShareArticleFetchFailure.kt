/*
 * When an article fetch for sharing fails, logs the article and error, then hides the fragment's
 * share button if it exists.
 */
package fi.selbenix.maggio.library.news

import android.view.View

import fi.selbenix.common.Log

class ShareArticleFetchFailure(
    val sectionFeedArticle: NewsArticle,
    private val fragment: NewsArticleFragment
) : (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        Log.warn("Failed to fetch article for $sectionFeedArticle: $error")
        fragment.shareArticleButton?.visibility = View.GONE
    }
}
