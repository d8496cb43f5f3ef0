package fi.selbenix.maggio.library

import android.widget.Button
import fi.selbenix.maggio.library.LibraryScreen.fetch
import fi.selbenix.maggio.library.paywall.PaywallJavascriptInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The paywall from the program's start, with the served config's meter (one free article a period): a metered
 * article for subscribers shows the meter's overlay, reading it counts on the meter, and the meter strip's Get access
 * opens the asset pack's paywall page. Its Subscribe and Restore purchases go to the purchase flow; there is no Play
 * Store here, so Play Billing answers that billing is unavailable, no product is known and nothing is bought or
 * restored.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
class PaywallStartTest : ServedStartTest() {
    @Test
    fun theMeterCountsTheArticleReadAndThePaywallSellsNothingWithoutAStore() {
        val (library, front) = LibraryScreen.news()
        val paywall = Provider.async!!.paywall.get()!!
        // The meter starts unused.
        assertEquals(0, paywall.numberOfUsedFreeArticles)

        // The front's first headline, then a swipe to the next article, the metered one for subscribers.
        val swiper = LibraryScreen.openArticle(library, front, "Welcome to the reader")
        // The first article is not metered and gets no overlay.
        assertNull(LibraryScreen.webView(library, "paymeter-overlay.html"))
        LibraryScreen.swipeLeft(swiper)
        val overlay = LibraryScreen.waitFor { LibraryScreen.webView(library, "paymeter-overlay.html") }
        assertTrue(fetch(shadowOf(overlay).lastLoadedUrl).contains("<h2>Read this article free</h2>"))
        // The overlay's Read: the article is read with the period's free article.
        LibraryScreen.follow(overlay, "maggio-callback://paywall/skip-screen")
        LibraryScreen.until { paywall.numberOfUsedFreeArticles == 1 }
        // With one free article a period, one used leaves none.
        LibraryScreen.find(library.window.decorView, "0 free articles left")
        assertNull(LibraryScreen.webView(library, "paymeter-overlay.html"))

        // A finger on the meter strip's button of the page on screen, at the screen's bottom above the bottom bar.
        LibraryScreen.touch(LibraryScreen.waitFor {
            // The swiper keeps neighbouring pages laid out. A page to the left has a negative x in
            // the window, so this check drops the earlier article's button.
            LibraryScreen.shown(swiper).filterIsInstance<Button>().firstOrNull { it.text.startsWith("Get access") && IntArray(2).also(it::getLocationInWindow)[0] >= 0 }
        })
        val page = LibraryScreen.waitFor { LibraryScreen.webView(library, "paywall.html") }
        assertTrue(fetch(shadowOf(page).lastLoadedUrl).contains("<h1>This content is for subscribers</h1>"))
        // Subscribe and Restore purchases, as the page's script posts them: the product never arrived from Play
        // Billing, so the purchase is not started (the code's path for a product it does not know).
        val bridge = shadowOf(page).getJavascriptInterface("RichiePaywallJSI") as PaywallJavascriptInterface
        // No product ever arrived from Play Billing, so this id is unknown to the app.
        bridge.postMessage("""{"name": "purchase_iap", "payload": "keskihame.daily.monthly"}""")
        bridge.postMessage("""{"name": "restore_purchases"}""")
        // Both messages are handled before the checks: no activity starts, the page stays, and no
        // entitlement or purchase description appears.
        LibraryScreen.settle()
        assertNull(LibraryScreen.nextStarted())
        assertNotNull(LibraryScreen.webView(library, "paywall.html"))
        assertEquals(emptyList<String>(), Provider.async!!.entitlementsProvider.get()!!.getCurrentEntitlements())
        assertNull(Provider.static.userProfile.inAppPurchaseDescriptions)
    }
}
