/*
 * Decides whether a news article may be read by combining the reader's entitlements with a metered
 * allowance of free articles tracked by publisher id, and tells registered listeners when that
 * decision may have changed. An article is resolved through the full-article provider, mapped to
 * an access state on the UI scheduler, and can be reduced to a short string for HTML context. A
 * free article is used from the meter only after a fresh lookup says the article can be opened
 * through the meter. Entitlement changes, meter period changes, meter use and a debug reset all
 * re-notify listeners, which are held weakly and must be kept alive by their owners.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.NormalClock
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.Jwt
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import io.reactivex.Single
import java.lang.ref.WeakReference
import java.util.Date

class NewsPaywall(
  val meter: NewsPaywallMeter,
  private val fullArticleProvider: (NewsArticle) -> Single<NewsArticleFeedArticle>,
  private val entitlementsProvider: EntitlementsProvider,
) {

    /**
     * Listeners are grouped per article identity and held through weak references, so a collected
     * listener is skipped when notified but its entry stays in the collection.
     */
    private val articleListeners: MutableMap<NewsArticleIdentification, MutableSet<WeakReference<NewsPaywallArticleAccessStateListener>>> = mutableMapOf()
    private val stateListeners: MutableSet<WeakReference<NewsPaywallStateListener>> = mutableSetOf()

    init {
        // Each JWT emission can change any article's state, so every article listener and every
        // state listener is notified again; the subscription's disposable is not kept.
        entitlementsProvider.jwtObservable.subscribeBy {
            notifyAllListenersOfChangedArticleStates()
            notifyAllStateListenersDidChangeState()
        }.ignoreDisposable()

        // A change of meter period is treated like an entitlement change: every listener is
        // notified again.
        meter.periodChangeListener = 
                {
                    notifyAllListenersOfChangedArticleStates()
                    notifyAllStateListenersDidChangeState()
                }
    }

    /**
     * Reduces the eight states to four strings: the three metered states become "metered", and the
     * no-access and both premium states become "no_access".
     */
    private fun accessHtmlContextStateWithAccessState(state: NewsArticleAccessState): String {
        return when (state) {
            is NewsArticleAccessState.Unknown -> "unknown"
            is NewsArticleAccessState.CanBeAccessedViaMeteredPaywall -> "metered"
            is NewsArticleAccessState.MeteredPaywallNeedsEntitlements -> "metered"
            is NewsArticleAccessState.MeteredPaywallFull -> "metered"
            is NewsArticleAccessState.HasAccess -> "access"
            is NewsArticleAccessState.NoAccess -> "no_access"
            is NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay -> "no_access"
            is NewsArticleAccessState.NeedsPremiumAccess -> "no_access"
        }
    }

    /**
     * Checks run in a fixed order: an article with no listed entitlements is free; a non-metered
     * article needs a matching entitlement or gets a premium state; a metered article tries
     * entitlements, then the meter's required entitlements, then an earlier meter use, then
     * whether the meter is full.
     */
    private fun accessState(article: NewsArticleFeedArticle): NewsArticleAccessState {
        // Article has no specific access restrictions
        if (article.accessEntitlements.isNullOrEmpty()) {
            return NewsArticleAccessState.HasAccess(source = NewsArticleAccessSource.Free)
        }

        // Non-metered article access
        if (article.metered != true) {
            // With no matching entitlement, prefersOverlayPaywall picks the overlay variant of the
            // premium state.
            return findAccessState(article.accessEntitlements)
                    ?: if (article.prefersOverlayPaywall) {
                        NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay
                    } else {
                        NewsArticleAccessState.NeedsPremiumAccess
                    }
        }


        // Metered access
        return findAccessState(article.accessEntitlements)
                ?: if (meter.meterConfig.requiredEntitlements.isNotEmpty() &&
                                meter.meterConfig.requiredEntitlements.any((entitlementsProvider.jwt?.let { Jwt(it).getEntitlements() } ?: emptyList<String>())::contains).not()) {
                    // Reached when the meter config lists required entitlements and none appears
                    // in the JWT; for required [a, b], a JWT with [b] moves on, one with [c] or no
                    // JWT at all lands here.
                    NewsArticleAccessState.NoAccess
                } else if (meter.hasAccessTo(article.publisherId)) {
                    // The meter already records a use for this publisher id, so no further free
                    // article is spent.
                    NewsArticleAccessState.HasAccess(source = NewsArticleAccessSource.Meter)
                } else if (meter.areAllFreeArticlesUsed) {
                    // With the allowance used up, the config decides between a full premium
                    // paywall and the metered-full state.
                    if (meter.meterConfig.showFullPaywallWhenAllArticlesUsed) {
                        NewsArticleAccessState.NeedsPremiumAccess
                    } else {
                        NewsArticleAccessState.MeteredPaywallFull
                    }
                } else {
                    NewsArticleAccessState.CanBeAccessedViaMeteredPaywall
                }

    }

    /**
     * Returns entitlement access if any current entitlement appears in the article's list,
     * otherwise null so the caller falls back; an empty current list always gives null.
     */
    private fun findAccessState(accessEntitlements: List<String>) =
            entitlementsProvider.getCurrentEntitlements().takeIf {
                it.isNotEmpty() && it.any(accessEntitlements::contains)
            }?.let {
                NewsArticleAccessState.HasAccess(source = NewsArticleAccessSource.Entitlements)
            }

    private fun notifyAllListenersOfChangedArticleStates() {
        articleListeners.keys.forEach(::notifyDidChangeAccessState)
    }

    private fun notifyAllStateListenersDidChangeState() {
        stateListeners.forEach {
            it.get()?.newsPaywallDidChangeState(this)
        }
    }

    private fun notifyDidChangeAccessState(article: NewsArticleIdentification) {
        articleListeners.get(article)
            ?.forEach {
                it.get()?.newsPaywallDidChangeAccessState(this, article)
            }
    }

    /**
     * Only CanBeAccessedViaMeteredPaywall spends a free article; every other state does nothing.
     */
    private fun requestMeteredAccessWithState(state: NewsArticleAccessState, article: NewsArticle) {
        if (state is NewsArticleAccessState.CanBeAccessedViaMeteredPaywall) {
            // The state was computed asynchronously, so the meter is checked again before a free
            // article is used.
            if (meter.areAllFreeArticlesUsed) {
                Log.debug("Trying to get request access for article when metered paywall is full: $article")
                return
            }

            meter.useFreeArticle(article.publisherId)

            // Using the last free article can move other metered articles to a full state, so all
            // article listeners are notified; otherwise only this article's listeners are.
            if (meter.areAllFreeArticlesUsed) {
                notifyAllListenersOfChangedArticleStates()
            } else {
                notifyDidChangeAccessState(NewsArticleIdentification(article))
            }

            notifyAllStateListenersDidChangeState()
        } else if (state is NewsArticleAccessState.Unknown ||
                state is NewsArticleAccessState.NoAccess ||
                state is NewsArticleAccessState.MeteredPaywallNeedsEntitlements ||
                state is NewsArticleAccessState.MeteredPaywallFull ||
                state is NewsArticleAccessState.HasAccess ||
                state is NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay ||
                state is NewsArticleAccessState.NeedsPremiumAccess) {
        }
    }

    /**
     * A null article gives "unknown" without looking up any state.
     */
    fun accessHtmlContextStateForArticle(article: NewsArticle?): Single<String> =
                article?.let { accessStateForArticle(it).map(::accessHtmlContextStateWithAccessState) }
                        ?: Single.just("unknown")

    /**
     * Each call invokes the full-article provider again, and the state is computed on the UI
     * scheduler.
     */
    fun accessStateForArticle(article: NewsArticle): Single<NewsArticleAccessState> =
            fullArticleProvider(article).observeOn(UiScheduler.scheduler).map(::accessState)

    fun addArticleListener(listener: NewsPaywallArticleAccessStateListener, article: NewsArticleIdentification) {
        // The set for an article is created with its first listener.
        articleListeners
                .getOrPut(article, { mutableSetOf() })
                .add(WeakReference(listener))
    }

    fun addStateListener(listener: NewsPaywallStateListener) {
        stateListeners.add(WeakReference(listener))
    }

    /**
     * After the meter is reset every article and state listener is notified, since any state may
     * have changed.
     */
    fun debug_resetMeter() {
        meter.debug_resetMeter()
        notifyAllListenersOfChangedArticleStates()
        notifyAllStateListenersDidChangeState()
    }

    val getAccessText: String?
        get() = meter.getAccessText

    val numberOfFreeArticlesForPeriod: Int
        get() = meter.freeArticlesPerPeriod

    val numberOfRemainingFreeArticles: Int
        get() = meter.numberOfRemainingFreeArticles()

    val numberOfUsedFreeArticles: Int
        get() = meter.numberOfUsedFreeArticles()

    val remainingFreeArticlesStateText: String
        get() = meter.remainingFreeArticlesStateText

    /**
     * True when the meter already records a use for the article's publisher id.
     */
    fun paymeterConsumedByArticle(article: NewsArticle): Boolean {
        return meter.hasAccessTo(article.publisherId)
    }

    
    fun removeStateListener(listener: NewsPaywallStateListener) {
        // Matches by the referenced listener; cleared references are left in the set.
        stateListeners.removeAll { it.get() == listener }

    }

    
    /**
     * The subscription is not kept; the meter is only touched once the state lookup succeeds.
     */
    fun requestMeteredAccessToArticle(article: NewsArticle) {
        accessStateForArticle(article)
                .subscribeBy { state ->
                    requestMeteredAccessWithState(state, article)
                }
    }

    companion object {
        fun create(
            context: Context,
            newsPaywallMeterConfig: NewsPaywallMeterConfig,
            fullArticleProvider: (NewsArticle) -> Single<NewsArticleFeedArticle>,
            entitlementsProvider: EntitlementsProvider,
        ): NewsPaywall {

            return NewsPaywall(
                    NewsPaywallMeter(
                            newsPaywallMeterConfig,
                            SharedPreferencesMeterDataStore(context),
                            NormalClock(),
                    ) { fireDate, block ->
                        val delay = fireDate.time - Date().time
                        // The delay is in milliseconds from now and is negative if fireDate has
                        // already passed.
                        HandlerRunner().apply { schedule(delay, block) }
                    },
                    fullArticleProvider,
                    entitlementsProvider,
            )
        }
    }
}

/**
 * Called after changes that may affect the paywall as a whole, such as meter use or new
 * entitlements.
 */
interface NewsPaywallStateListener {
    fun newsPaywallDidChangeState(paywall: NewsPaywall)
}

/**
 * Called for one article identity whose access state may have changed.
 */
interface NewsPaywallArticleAccessStateListener {
    fun newsPaywallDidChangeAccessState(paywall: NewsPaywall, article: NewsArticleIdentification)
}
