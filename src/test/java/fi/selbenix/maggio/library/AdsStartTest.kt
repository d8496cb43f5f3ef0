package fi.selbenix.maggio.library

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.google.gson.JsonElement
import fi.selbenix.ads.AdView
import fi.selbenix.maggio.library.NewsStart.find
import fi.selbenix.maggio.library.NewsStart.waitFor
import fi.selbenix.maggio.library.ads.BannerAdView
import fi.selbenix.maggio.library.ads.RichieAdView
import fi.selbenix.maggio.library.standalone.R
import java.io.File
import java.net.URI
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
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
class AdsStartTest {
    @Suppress("UNCHECKED_CAST")
    private fun adEvents() = VendorServer::class.java.getDeclaredField("adUsers")
        .apply { isAccessible = true }.get(AppStart.server) as Map<String, List<JsonElement>>

    /** The ad's WebView, once it loads a page: an MRAID ad view's first child. */
    private fun loadedWebView(adView: AdView): WebView {
        var webView: WebView? = null
        waitFor {
            webView = find<WebView>(adView)?.takeIf { shadowOf(it).lastLoadedUrl != null }
            webView != null
        }
        return webView!!
    }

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
        val controller = AppStart.openLibrary()
        val library = controller.get()
        val front = library.findViewById<ViewGroup>(R.id.m_n3k_content_view)
        waitFor { find<TextView>(front) { it.text.toString() == "Roadworks on Main Street" } != null }

        // The front's banner slot: the ad view loads the ad that the ad server's selector chose for it.
        var banner: BannerAdView? = null
        waitFor { banner = find<BannerAdView>(front); banner != null }
        val adView = ReflectionHelpers.getField<AdView>(ReflectionHelpers.getField<RichieAdView>(banner, "adViewContainer"), "richieAdView")
        val webView = loadedWebView(adView)
        val url = shadowOf(webView).lastLoadedUrl
        assertTheServedAd(url)
        // The WebView tells the ad view that the page has loaded, as a WebView does; the banner then shows it.
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        waitFor { banner!!.childCount == 1 && banner!!.width > 0 && adView.height > 0 }
        // The feed's second banner names an ad module that this app is built without: it gets no banner.
        assertEquals(1, NewsStart.views(front).count { it is BannerAdView })

        // The user scrolls down to the banner, goes home and comes back: the impression reaches the ad server
        // with the user token that it gave the app.
        NewsStart.touch(front, front.width / 2f, 600f, *(1..10).map { front.width / 2f to 600f - it * 50f }.toTypedArray())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        AppStart.picture(library, "ads-front")
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        controller.restart().resume()
        // The app uploads its ad events every minute.
        waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            adEvents().values.flatten().any { it.toString().contains("impression") }
        }
        val impression = adEvents().values.flatten().single().asJsonObject
        assertEquals("[\"ad\",\"impression\"]", impression["name"].toString())
        assertEquals("house-ad", impression["parameters"].asJsonObject["adIdentifier"].asString)

        // A slot ad between articles: the roadworks, the welcome, the ad, the daily paper.
        val swiper = NewsStart.openArticle(library, front, "Roadworks on Main Street")
        repeat(2) {
            NewsStart.swipeLeft(swiper)
            // The pager settles on its page as the screen draws it: the last step of its scroll, then the end.
            repeat(2) {
                AppStart.frame(library)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            }
        }
        waitFor { swiper.currentItem == 2 }
        val slotAd = (0 until swiper.childCount).map { swiper.getChildAt(it) }.single { it.left == 2 * swiper.width }
        assertTheServedAd(shadowOf(loadedWebView(slotAd as AdView)).lastLoadedUrl)
        AppStart.picture(library, "ads-swiper")
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() = AppStart.startServer()

        @JvmStatic
        @AfterClass
        fun stopServer() = AppStart.stopServer()
    }
}
