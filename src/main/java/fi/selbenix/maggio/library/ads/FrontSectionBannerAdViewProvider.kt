package fi.selbenix.maggio.library.ads

import android.content.Context
import fi.selbenix.common.AdViewContainer
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import kotlin.properties.Delegates.observable

// Keeps references to all current banner ad view instances, and respond to a changed ad state by forwarding the state
// change to all ad view instances.
public class FrontSectionBannerAdViewProvider(private val context: Context,
                                              private val adViewProvider: (providerID: String, adData: String) -> AdViewContainer?,
                                              public val bannerAdViews: FrontSectionBannerAdStorage
) {

    // When ads become visible, ads are loaded into the banners that are in a visible position
    public var adsAreVisible: Boolean by observable(false) { _, _, newValue ->
        if (newValue) {
            loadAdsIntoVisibleBanners()
        }
    }

    private fun loadAdsIntoVisibleBanners() {
        // Banners not yet placed in the list are skipped; they load when handed out through
        // bannerViewForBanner.
        bannerAdViews.getValues().filter { it.isInAVisiblePosition() }.forEach(BannerAdView::load)
    }

    private fun preloadCurrentBanners() {
        bannerAdViews.getValues().forEach(BannerAdView::preload)
    }


    // Reuses the banner view already stored for the ad, if any
    public fun bannerViewForBanner(bannerAd: NewsBannerAd): BannerAdView? {

        var view = bannerAdViews.get(bannerAd.id)

        if (view == null) {
            // Null when no provider is registered under the id; the banner is then not shown and
            // nothing is stored.
            val adView = adViewProvider(bannerAd.adProvider, bannerAd.adData.orEmpty()) ?: return null
            view = BannerAdView(context, adView)
            bannerAdViews.set(bannerAd.id, view)
        }

        // While ads are hidden the view is returned unloaded; setting adsAreVisible to true loads
        // it later.
        if (adsAreVisible) {
            view.load()
        }

        return view
    }

    public fun invalidate() {
        // Disposing reports height 0 to each banner's listener; the stored views stay in storage
        // for reuse.
        bannerAdViews.getValues().forEach(BannerAdView::dispose)
    }

    public fun invalidateWithoutResizeCallbacks() {
        bannerAdViews.getValues().forEach(BannerAdView::invalidateBanner)
    }

    public fun preloadAds(bannerAds: List<NewsBannerAd>) {
        bannerAds.forEach { bannerAd ->
            val view = bannerAdViews.get(bannerAd.id)
            if (view == null) {
                // Skips only this ad when no container can be made; the rest are still preloaded.
                val adView = adViewProvider(bannerAd.adProvider, bannerAd.adData.orEmpty()) ?: return@forEach
                BannerAdView(context, adView).let {
                    bannerAdViews.set(bannerAd.id, it)
                    it.preload()
                }
            } else {
                view.preload()
            }
        }
    }
}
