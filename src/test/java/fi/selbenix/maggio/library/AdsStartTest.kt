package fi.selbenix.maggio.library

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.google.gson.JsonElement
import fi.selbenix.ads.AdView
import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.LibraryScreen.find
import fi.selbenix.maggio.library.LibraryScreen.until
import fi.selbenix.maggio.library.ads.AdViewProviderRegistryHolder
import fi.selbenix.maggio.library.ads.BannerAdView
import fi.selbenix.maggio.library.ads.RichieAdView
import fi.selbenix.maggio.library.standalone.R
import java.io.File
import java.net.URI
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import stubserver.VendorServer

/**
 * Ads from the program's start: the front's banner slot shows the ad server's ad in the app's MRAID ad view, whose
 * impression reaches the ad server; a slot ad shows between articles in the article swiper.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class, qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AdsStartTest : ServedStartTest() {
    @Suppress("UNCHECKED_CAST")
    private fun adEvents() = VendorServer::class.java.getDeclaredField("adUsers")
        .apply { isAccessible = true }.get(AppStart.server) as Map<String, List<JsonElement>>

    /** The ad's WebView, once it loads a page: an MRAID ad view's first child. */
    private fun loadedWebView(adView: AdView): WebView = LibraryScreen.waitFor { find<WebView>(adView)?.takeIf { shadowOf(it).lastLoadedUrl != null } }

    /** The served package, unpacked beside the mraid.js that the app copies from the ad server. */
    private fun assertTheServedAd(url: String) {
        val dir = File(URI(url)).parentFile
        assertEquals("house-ad", dir.name)
        assertTrue(File(dir, "index.html").readText().contains("Keskihäme: read everything"))
        assertTrue(File(dir, "mraid.js").readText().contains("MRAID 3 bridge"))
    }

    @Test
    fun theFrontsBannerAndTheSwipersSlotShowTheAdServersAdWhoseImpressionIsCounted() {
        val app = RuntimeEnvironment.getApplication()
        AppStart.prepare(app)
        LibraryScreen.consentOfAnEarlierStart(app)
        AndroidVersionUtils.legacyPreferences(app).edit().putString("privacy_policy_consent_us_string", "1YNN").commit()
        val controller = AppStart.library(AppStart.launch())
        val library = controller.get()
        // The earlier start's consent reaches the ad provider that this start registers.
        val providers = ReflectionHelpers.getField<Map<String, AdViewProvider>>(AdViewProviderRegistryHolder.adViewProviderRegistry, "registeredAdProviders")
        assertEquals("1YNN", providers.getValue("richie").usPrivacyConsentString)
        val front = library.findViewById<ViewGroup>(R.id.m_n3k_content_view)
        until { find<TextView>(front) { it.text.toString() == "Roadworks on Main Street" } != null }

        // The front's banner slot: the ad view loads the ad that the ad server's selector chose for it.
        val banner = LibraryScreen.waitFor { find<BannerAdView>(front) }
        val adView = ReflectionHelpers.getField<AdView>(ReflectionHelpers.getField<RichieAdView>(banner, "adViewContainer"), "richieAdView")
        val webView = loadedWebView(adView)
        val url = shadowOf(webView).lastLoadedUrl
        assertTheServedAd(url)
        // The WebView tells the ad view that the page has loaded, as a WebView does; the banner then shows it.
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        until { banner.childCount == 1 && banner.width > 0 && adView.height > 0 }
        // The feed's second banner names an ad module that this app is built without: it gets no banner.
        assertEquals(1, LibraryScreen.views(front).count { it is BannerAdView })

        // The user scrolls down to the banner, goes home and comes back: the impression reaches the ad server
        // with the user token that it gave the app.
        LibraryScreen.touch(front, front.width / 2f, 600f, *(1..10).map { front.width / 2f to 600f - it * 50f }.toTypedArray())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        LibraryScreen.picture(library, "ads-front")
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        controller.restart().resume()
        // The app uploads its ad events every minute.
        until {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            adEvents().values.flatten().any { it.toString().contains("impression") }
        }
        val impression = adEvents().values.flatten().single().asJsonObject
        assertEquals("[\"ad\",\"impression\"]", impression["name"].toString())
        assertEquals("house-ad", impression["parameters"].asJsonObject["adIdentifier"].asString)

        // A slot ad between articles: the roadworks, the welcome, the ad, the daily paper.
        val swiper = LibraryScreen.openArticle(library, front, "Roadworks on Main Street")
        repeat(2) {
            LibraryScreen.swipeLeft(swiper)
            // The pager settles on its page as the screen draws it: the last step of its scroll, then the end.
            repeat(2) {
                LibraryScreen.frame(library)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            }
        }
        until { swiper.currentItem == 2 }
        val slotAd = (0 until swiper.childCount).map { swiper.getChildAt(it) }.single { it.left == 2 * swiper.width }
        assertTheServedAd(shadowOf(loadedWebView(slotAd as AdView)).lastLoadedUrl)
        LibraryScreen.picture(library, "ads-swiper")
    }
}
