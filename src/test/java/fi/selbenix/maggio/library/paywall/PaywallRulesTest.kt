/*
 * Covers two paywall pieces. PaywallJavascriptInterface turns JSON messages posted from a paywall
 * page into Listener calls, and NewsPaywallMeter counts free articles per period in a
 * SharedPreferencesMeterDataStore. The bridge test posts valid and broken messages, idles the main
 * looper so the listener calls land, and checks that only complete messages arrive, in posting
 * order. The meter test drives a fake Clock over a mutable now, so moving now forward seven days
 * starts a new period.
 */
package fi.selbenix.maggio.library.paywall

import android.os.Looper
import fi.selbenix.common.interfaces.Clock
import java.util.Date
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaywallRulesTest {

    @Test
    fun paywallPageMessagesReachTheListenerAndMalformedOnesAreDropped() {
        val calls = mutableListOf<String>()
        val bridge = PaywallJavascriptInterface(object : PaywallJavascriptInterface.Listener {
            override fun onSignIn(email: String, userID: String, userToken: String) { calls += "signIn $email $userID $userToken" }
            override fun onStartPurchase(productIdentifier: String) { calls += "purchase $productIdentifier" }
            override fun onRestorePurchases() { calls += "restore" }
        })

        bridge.postMessage("""{"name":"purchase_iap","payload":"monthly"}""")
        bridge.postMessage("""{"name":"did_sign_in","payload":{"email":"a@b.c","userID":"u1","userToken":"t1"}}""")
        bridge.postMessage("""{"name":"restore_purchases"}""")
        bridge.postMessage("""{"name":"did_sign_in","payload":{"email":"a@b.c"}}""")
        bridge.postMessage("not json")
        // The listener calls only show up after the main looper runs, so without this idle, calls
        // would still be empty at the assertion.
        shadowOf(Looper.getMainLooper()).idle()

        // The did_sign_in message that lacks userID and userToken and the non-JSON string produce
        // no call; the other three keep their posting order.
        assertEquals(listOf("purchase monthly", "signIn a@b.c u1 t1", "restore"), calls)
    }

    @Test
    fun meterGrantsFreeArticlesUntilUsedUpAndStartsOverNextPeriod() {
        // The Clock object reads this var on every access, so reassigning now later moves the
        // meter's time without rebuilding anything.
        var now = Date(1_700_000_000_000)
        val clock = object : Clock {
            override val currentDate: Date get() = now
        }
        val config = NewsPaywallMeterConfig(freeArticlesPerPeriod = 2, periodDays = 7)
        val store = SharedPreferencesMeterDataStore(RuntimeEnvironment.getApplication())
        val meter = NewsPaywallMeter(config, store, clock) { _, _ -> }

        meter.useFreeArticle("a")
        // Reading "a" a second time does not use a new slot. After a, a and b, both free slots
        // hold a and b, so c is refused.
        meter.useFreeArticle("a")
        meter.useFreeArticle("b")
        meter.useFreeArticle("c")
        // A new meter over the same preferences sees what the first one stored.
        val reloaded = NewsPaywallMeter(config, store, clock) { _, _ -> }
        assertTrue(reloaded.hasAccessTo("a") && reloaded.hasAccessTo("b"))
        assertFalse(reloaded.hasAccessTo("c"))
        assertTrue(reloaded.areAllFreeArticlesUsed)

        // Seven days equals periodDays, so the period has rolled over. The remaining count is back
        // to 2, and an article read in the old period is no longer granted.
        now = Date(now.time + TimeUnit.DAYS.toMillis(7))
        assertEquals(2, reloaded.numberOfRemainingFreeArticles())
        assertFalse(reloaded.hasAccessTo("a"))
    }
}
