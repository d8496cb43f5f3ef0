/*
 * Runs when an article page appears, with its paywall view model. The fragment's paywall is
 * updated first. A page with a meter overlay, paywall overlay or paywall file is reported to the
 * event listener; any other page goes to analytics with its position.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.news.paywall.ViewModel
import fi.selbenix.maggio.library.ui.NavigationSource

internal class OnPageDidAppearPaywallAction(val fragment: NewsArticleFragment,
                                   val article: NewsArticle,
                                   val position: Int) : (ViewModel) -> Unit {
    override fun invoke(viewModel: ViewModel) {
        fragment.updatePaywall(viewModel, article)
        val hasOverlayFile = viewModel.meterOverlayFile != null ||
                viewModel.paywallOverlayFile != null
        val hasPaywallFile = viewModel.paywallFile != null
        if (hasOverlayFile || hasPaywallFile) {
            fragment.eventListener.onNavigatedToPageWithOverlay(article)
        } else {
            fragment.analyticsSendOnNavigatedToPage(article, position)
        }
        // Runs only when networking is available: the fetched feed article goes to navigation
        // tracking, and a failed fetch is just logged. Navigation source and requested access are
        // reset afterwards.
        fragment.newsNetworking?.get()?.let { news ->
            news.articleFeedArticle(article)?.map(ArticleFromNetworkingData)
                    ?.subscribeBy(LogArticleFetchFailure(article), TrackArticleNavigation(fragment))
        }
        fragment.navigationSource = NavigationSource.Article(article.title)
        fragment.analyticsRequestedAccessForArticle = null
    }
}
