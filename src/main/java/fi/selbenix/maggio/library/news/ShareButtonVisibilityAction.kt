/*
 * Shows the fragment's share button only when the article's share link URL is neither null nor
 * empty, and hides it otherwise. Nothing happens when there is no button.
 */
package fi.selbenix.maggio.library.news

import android.view.View

class ShareButtonVisibilityAction(private val fragment: NewsArticleFragment) : Function1<NewsArticleFeedArticle, Unit> {
    override fun invoke(sectionFeedArticle: NewsArticleFeedArticle) {
        if (!sectionFeedArticle.shareLinkUrl.isNullOrEmpty()) {
            fragment.shareArticleButton?.visibility = View.VISIBLE
        } else {
            fragment.shareArticleButton?.visibility = View.GONE
        }
    }
}
