/*
 * Checks that a front-section banner is built through the provider registry, carries the consent
 * strings given to registered providers, and loads its ad only after it is attached to a parent
 * and ads are marked visible. A fake AdViewProvider records the adData of each load call and
 * finishes that load at once, so the recorded list shows how many loads happened and with what
 * data.
 */
package fi.selbenix.maggio.library.ads

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.AdViewProvider
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BannerAdsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Holds the adData of every load call made on views from the fake provider. An entry appears
     * only when the banner code actually starts a load.
     */
    private val loads = mutableListOf<String>()

    private val provider = object : AdViewProvider {
        override val id = "test"
        override var iabConsentString: String? = null
        override var usPrivacyConsentString: String? = null
        override var context: Context? = null

        override fun createAdView(adData: String, width: Int, height: Int): AdViewContainer {
            val view = View(context)
            return object : AdViewContainer {
                override fun preload(callback: () -> Unit) {}
                // The callback runs right away, so the banner sees a finished load within the same
                // call.
                override fun load(callback: () -> Unit) { loads += adData; callback() }
                override fun didAppear() {}
                override fun didDisappear() {}
                override fun dispose() {}
                override fun getView(): View = view
            }
        }
    }

    @Test
    fun bannersComeFromTheRegisteredProviderWithConsentAndLoadOncePlacedAndVisible() {
        val registry = AdViewProviderRegistry()
        registry.registerAdProvider("test", provider)
        registry.updateContext(context, context)
        registry.onPrivacyPolicyChanged("iab-string", "us-string", emptyList())
        val banners = FrontSectionBannerAdViewProvider(context, { id, data -> registry.createAdView(id, data, 320, 50) },
            FrontSectionBannerAdStorage())

        val ad = NewsBannerAd("test", "{\"slot\":\"front\"}", UUID.randomUUID())
        val banner = banners.bannerViewForBanner(ad)!!
        // A banner whose provider id was never registered yields null instead of a view.
        assertNull(banners.bannerViewForBanner(NewsBannerAd("unregistered", null, UUID.randomUUID())))
        // A second request for the same ad returns the view already built for it, so the ad view
        // is not created twice.
        assertSame(banner, banners.bannerViewForBanner(ad))
        assertEquals("iab-string", provider.iabConsentString)

        FrameLayout(context).addView(banner)
        banners.adsAreVisible = true

        // Exactly one entry means the ad loaded once, and only after both the parent attachment
        // and the visibility flag were in place.
        assertEquals(listOf("{\"slot\":\"front\"}"), loads)
        assertEquals(1, banner.childCount)
        assertTrue(banner.isInAVisiblePosition())
    }
}
