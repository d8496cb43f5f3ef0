/*
 * Turns a paywall's access decision for an article into a ViewModel that tells the view which
 * state to show, which asset-pack HTML files to load and which meter texts to use. viewModel
 * answers at once with a hidden model when no paywall is configured. Otherwise it maps the Single
 * from accessStateForArticle through viewModelFromAccessState. There, the meter config flags and
 * whether the asset pack contains a PaywallOverlay file decide between the full paywall, the
 * overlays, the meter strip and hiding the view.
 */
package fi.selbenix.maggio.library.news.paywall

import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.NewsArticleAccessSource
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder
import io.reactivex.Single

internal class ViewModelProvider(
    private val paywall: NewsPaywall?,
    private val paywallHtmlProvider: AssetPackHtmlProvider
) {
    /**
     * Read once at construction and used only for the default get-access button title.
     */
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    fun viewModel(article: NewsArticle): Single<ViewModel> {
        // Without a paywall nothing is fetched: the view is hidden and freeStoriesLeft is 0.
        return if (paywall == null) {
            Single.just(
                ViewModel(
                    state = ViewModel.State.NONE,
                    freeStoriesLeft = 0
                )
            )
        } else {
            // Errors from accessStateForArticle reach the subscriber unchanged. Only a successful
            // state is mapped.
            paywall.accessStateForArticle(article)
                .map { viewModelFromAccessState(it, paywall) }
        }
    }

    private fun viewModelFromAccessState(articleAccessState: NewsArticleAccessState, paywall: NewsPaywall): ViewModel {
        // Text supplied by the paywall wins, and the localized resource is used only when it is
        // null.
        val getAccessText = paywall.getAccessText ?: localeContext.getString(R.string.ui_paymeter_get_access_button_title)
        // When set, every branch that fills meterStripText leaves it null, but
        // meterStripGetAccessText is still filled.
        val hideMeterStrips = paywall.meter.meterConfig.hideMeterStrip

        return when (articleAccessState) {
            is NewsArticleAccessState.CanBeAccessedViaMeteredPaywall -> {
                // The article may still be read on the meter, so the metered overlay is shown
                // along with the current remaining count.
                ViewModel(
                    state = ViewModel.State.METER_OVERLAY,
                    meterStripText = if (hideMeterStrips) {
                        null
                    } else {
                        paywall.remainingFreeArticlesStateText
                    },
                    meterStripGetAccessText = getAccessText,
                    meterOverlayFile = AssetPackHtmlFile.MeteredArticleOverlay,
                    freeStoriesLeft = paywall.numberOfRemainingFreeArticles
                )
            }

            is NewsArticleAccessState.MeteredPaywallNeedsEntitlements,
            is NewsArticleAccessState.MeteredPaywallFull -> {
                // The full paywall needs both the config flag and MeteredPaywallFull.
                // MeteredPaywallNeedsEntitlements always takes the overlay path below.
                val showFullPaywallWhenAllArticleUsed = paywall.meter.meterConfig.showFullPaywallWhenAllArticlesUsed
                val isAllArticleUsed = articleAccessState is NewsArticleAccessState.MeteredPaywallFull
                if (showFullPaywallWhenAllArticleUsed && isAllArticleUsed) {
                    ViewModel(
                        state = ViewModel.State.PAYWALL,
                        paywallFile = AssetPackHtmlFile.PaywallScreen,
                        freeStoriesLeft = paywall.numberOfRemainingFreeArticles
                    )
                } else {
                    // A null lookup means the asset pack has no overlay file.
                    val paywallOverlayFileExists =
                        paywallHtmlProvider.file(AssetPackHtmlFile.PaywallOverlay) != null
                    val viewState = if (paywallOverlayFileExists) {
                        ViewModel.State.PAYWALL_OVERLAY
                    } else {
                        // No overlay file in the asset pack: fall back to the full paywall screen.
                        ViewModel.State.PAYWALL
                    }

                    // paywallFile is set only in the PAYWALL fallback, so that state always has a
                    // screen to load. meterOverlayFile and paywallOverlayFile are set in both
                    // cases.
                    val paywallScreenAsOverlayForBackCompatibility =
                        if (viewState == ViewModel.State.PAYWALL) {
                            AssetPackHtmlFile.PaywallScreen
                        } else {
                            null
                        }
                    ViewModel(
                        state = viewState,
                        meterStripText = if (hideMeterStrips) {
                            null
                        } else {
                            paywall.remainingFreeArticlesStateText
                        },
                        meterStripGetAccessText = getAccessText,
                        meterOverlayFile = AssetPackHtmlFile.PaywallScreen,
                        paywallFile = paywallScreenAsOverlayForBackCompatibility,
                        paywallOverlayFile = AssetPackHtmlFile.PaywallOverlay,
                        freeStoriesLeft = paywall.numberOfRemainingFreeArticles
                    )
                }
            }

            is NewsArticleAccessState.NoAccess -> {
                // With no access, the overlay is shown only if the asset pack has it; otherwise
                // the view stays hidden.
                val showPaywallAsOverlayForBackCompatibility =
                    paywallHtmlProvider.file(AssetPackHtmlFile.PaywallOverlay) != null

                ViewModel(
                    state = if (showPaywallAsOverlayForBackCompatibility) {
                        ViewModel.State.PAYWALL_OVERLAY
                    } else {
                        ViewModel.State.NONE
                    },
                    paywallOverlayFile = AssetPackHtmlFile.PaywallOverlay,
                    freeStoriesLeft = paywall.numberOfRemainingFreeArticles
                )
            }

            is NewsArticleAccessState.HasAccess -> {
                // Only a source that is none of AccessToEverything, Entitlements or Free shows the
                // meter strip. The other three hide the view.
                val hasToEverything = articleAccessState.source is NewsArticleAccessSource.AccessToEverything
                val accessedWithEntitlements = articleAccessState.source is NewsArticleAccessSource.Entitlements
                val freeStory = articleAccessState.source is NewsArticleAccessSource.Free
                if (!hasToEverything && !accessedWithEntitlements && !freeStory) {
                    ViewModel(
                        state = ViewModel.State.METER_STRIP,
                        meterStripText = if (hideMeterStrips) {
                            null
                        } else {
                            paywall.remainingFreeArticlesStateText
                        },
                        meterStripGetAccessText = getAccessText,
                        freeStoriesLeft = paywall.numberOfRemainingFreeArticles
                    )
                } else {
                    ViewModel(
                        state = ViewModel.State.NONE,
                        freeStoriesLeft = paywall.numberOfRemainingFreeArticles
                    )
                }
            }

            is NewsArticleAccessState.NeedsPremiumAccess -> {
                // Premium content always gets the full paywall screen, whatever the meter config
                // says.
                ViewModel(
                    state = ViewModel.State.PAYWALL,
                    paywallFile = AssetPackHtmlFile.PaywallScreen,
                    freeStoriesLeft = paywall.numberOfRemainingFreeArticles
                )
            }

            is NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay -> {
                // Unlike NoAccess, the overlay state is chosen here without checking that the
                // overlay file exists.
                ViewModel(
                    state = ViewModel.State.PAYWALL_OVERLAY,
                    paywallOverlayFile = AssetPackHtmlFile.PaywallOverlay,
                    freeStoriesLeft = paywall.numberOfRemainingFreeArticles
                )
            }

            is NewsArticleAccessState.Unknown -> {
                // An unknown access state hides the view but still reports the remaining count.
                ViewModel(
                    state = ViewModel.State.NONE,
                    freeStoriesLeft = paywall.numberOfRemainingFreeArticles
                )
            }
        }
    }
}
