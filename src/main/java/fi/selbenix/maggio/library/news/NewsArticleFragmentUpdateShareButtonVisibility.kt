/*
 * Refreshes the share button for the current article. It returns early when there is no current
 * article or no networking instance. Otherwise it fetches the feed article and passes it to
 * ShareButtonVisibilityAction, or passes any error to ShareArticleFetchFailure.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.valueOrThrow

suspend fun NewsArticleFragment.updateShareButtonVisibility() {
    val article = this.currentArticle() ?: return
    val networking = newsNetworking?.single?.valueOrThrow()?.value ?: return
    val feedArticleSingle = networking.articleFeedArticle(article).map { it.article }
    feedArticleSingle.subscribeBy(
            onSuccess = ShareButtonVisibilityAction(this),
            onError = ShareArticleFetchFailure(article, this)
    )
}
