/*
 * Robolectric tests of AnalyticsEventStore batching, token storage and clearing. The store is
 * built with a single-thread background executor and UiThreadExecutor for callbacks, so results
 * are read by idling the main looper until a callback sets a local. A fake TokenDownloader answers
 * fetchUserToken synchronously and counts its calls, which shows whether the store fetched a token
 * or used one it already had.
 */
package fi.selbenix.ads

import android.os.Looper
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader
import fi.selbenix.common.UiThreadExecutor
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnalyticsEventStoreTest {
    /**
     * Passed to the store as its background executor, and also used by the test to construct and
     * close the store, so all of this work runs one task at a time on the same thread.
     */
    private val background = Executors.newSingleThreadExecutor()

    /**
     * Holds the listener the store registers and answers on it with the fixed token.
     */
    private class TokenDownloader(private val token: String) : IAnalyticsUserTokenDownloader {
        lateinit var listener: IAnalyticsUserTokenDownloader.TokenListener
        var fetches = 0

        override fun setTokenListener(listener: IAnalyticsUserTokenDownloader.TokenListener) {
            this.listener = listener
        }

        override fun fetchUserToken() {
            fetches++
            listener.onReceivedToken(token)
        }
    }

    /**
     * Polls for up to 20 seconds while idling the main looper. It returns silently on timeout, so
     * the assertions that follow report the failure.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Constructs the store on the background thread and blocks on get() until construction
     * finishes.
     */
    private fun openStore(appId: String, downloader: IAnalyticsUserTokenDownloader) = background.submit<AnalyticsEventStore> {
        AnalyticsEventStore(RuntimeEnvironment.getApplication(), UiThreadExecutor, background, appId, downloader)
    }.get()

    private fun events(store: AnalyticsEventStore): AnalyticsEventStore.EventsResult {
        var result: AnalyticsEventStore.EventsResult? = null
        store.getEvents { result = it }
        idleUntil { result != null }
        return result!!
    }

    /**
     * Each event carries its index in parameters and has a distinct timestamp, so tests can check
     * which events a batch holds and in what order.
     */
    private fun event(index: Int) = Event.createEventWithTimestamp(
        JSONObject().put("name", JSONArray().put("usage").put("view")).put("parameters", JSONObject().put("index", index)),
        1_700_000_000L + index,
    )

    @Test
    fun eventsWaitForTheTokenAndAreSentInBatchesThatAreDeletedOnceSent() {
        val store = openStore("batchtest", TokenDownloader("user-token"))
        store.addEventInBackground(event(0))
        // Waits until getEvents reports a highest event number other than NO_EVENTS before adding
        // 500 more events, for 501 in all.
        idleUntil { events(store).highestEventNumber != AnalyticsEventStore.NO_EVENTS.toLong() }
        repeat(500) { store.addEventInBackground(event(it + 1)) }

        // The first batch holds 500 of the 501 events, indexes 0 to 499, each stamped with the
        // user token. highestEventNumber equals the eventNumber of the last one.
        val first = events(store)
        val batch = first.events.getJSONArray("events")
        assertEquals(500, batch.length())
        assertEquals("user-token", batch.getJSONObject(0).getString("richieUserToken"))
        assertEquals(0, batch.getJSONObject(0).getJSONObject("parameters").getInt("index"))
        assertEquals(JSONArray().put("usage").put("view").toString(), batch.getJSONObject(0).getJSONArray("name").toString())
        assertEquals(first.highestEventNumber, batch.getJSONObject(499).getLong("eventNumber"))

        // Deleting up to that number leaves only the event with index 500.
        store.deleteEvents(first.highestEventNumber)
        val second = events(store).events.getJSONArray("events")
        assertEquals(1, second.length())
        assertEquals(500, second.getJSONObject(0).getJSONObject("parameters").getInt("index"))
    }

    @Test
    fun tokenIsKeptInTheDatabaseUntilTheStoreIsCleared() {
        val first = TokenDownloader("first")
        val store = openStore("tokentest", first)
        idleUntil { first.fetches == 1 }
        // Closes the database on the background thread before a second store opens the same app
        // ID.
        background.submit { store.closeDatabase() }.get()

        val second = TokenDownloader("second")
        val reopened = openStore("tokentest", second)
        reopened.getUserToken(object : IAnalyticsUserTokenDownloader.TokenListener {
            override fun onReceivedToken(token: String) {
                received = token
            }

            override fun onFailedTokenDownload() {}
        })
        idleUntil { received != null }
        assertEquals("first", received)
        // Zero fetches on the second downloader shows that the reopened store answered with the
        // token it already held.
        assertEquals(0, second.fetches)

        var cleared = false
        reopened.clearEventStore { cleared = true }
        idleUntil { cleared }
        reopened.addEventInBackground(event(1))
        val afterClear = events(reopened)
        // After clearing, an event added through addEventInBackground is not returned: events is
        // null and highestEventNumber is NO_EVENTS.
        assertNull(afterClear.events)
        assertEquals(AnalyticsEventStore.NO_EVENTS.toLong(), afterClear.highestEventNumber)
    }

    /**
     * Set by the token listener in tokenIsKeptInTheDatabaseUntilTheStoreIsCleared. It starts as
     * null in every test because JUnit creates a new instance for each test.
     */
    private var received: String? = null
}
