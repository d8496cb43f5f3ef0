package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.valueOrThrow

suspend fun NewsArticleFragment.updateShareButtonVisibility() {
    val wrapper = this.currentArticle() ?: return
    // Returns quietly, with no visibility change, when networking isn't available yet.
    val networking = newsNetworking?.single?.valueOrThrow()?.value ?: return
    // A null single means the article can't be looked up, so the button state is left as it is.
    val feedArticleSingle = networking.articleFeedArticle(wrapper)?.map { it.article } ?: return
    subscribeBy(
            single = feedArticleSingle,
            onSuccess = ShareButtonVisibilitySuccess(wrapper, this),
            onFailure = ShareButtonVisibilityFailure(this)
    )
}
