/*
 * Drives a RichieMraidEventProcessor with message names and JSON parameter strings, as an ad's web
 * view would send them, and records what it does instead of acting on it. Analytics events go to
 * the events list through the logger lambda. Callback scripts and AppEvents calls share the calls
 * list. Persisted parameters go to a file-backed KeyValueStore that the tests read directly. Each
 * test checks which handler a message reaches, in what order, and whether it was logged.
 */
package fi.selbenix.ads

import android.content.Intent
import fi.selbenix.common.KeyValueStore
import fi.selbenix.common.NormalClock
import fi.selbenix.common.urldownload.URLDownloadQueue
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RichieMraidEventProcessorTest {
    private val context = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<Event>()
    /**
     * The second argument runs whatever it is given at once on the caller's thread, so a value set
     * by one send can be read with store.get on the next line without waiting.
     */
    private val store = KeyValueStore(File(context.filesDir, "params.json"), { it.run() }, NormalClock())
    private val processor = RichieMraidEventProcessor(
        IAnalyticsLogger { events += it },
        store,
        MraidNativeRequest(URLDownloadQueue("native", context)),
    )
    /**
     * Callback scripts and app-event calls land in this one list, so the assertions also check
     * their order relative to each other.
     */
    private val calls = mutableListOf<String>()

    init {
        // Script strings the processor hands back to the ad, such as the executeCallback reply,
        // are captured here as text rather than run.
        processor.setCallbackHandler { calls += it }
        processor.setAppEvents(object : RichieMraidEventProcessor.AppEvents {
            override fun onClose() {
                calls += "close"
            }

            override fun onSetConsent(content: String) {
                calls += "consent $content"
            }

            override fun openSignIn() {
                calls += "signIn"
            }

            override fun setSwipingEnabled(enabled: Boolean) {
                calls += "swiping $enabled"
            }
        })
    }

    /**
     * The third argument is empty and the ad identifier is fixed at ad-1; that identifier
     * reappears as adIdentifier in logged analytics parameters.
     */
    private fun send(base: String, parameters: String) = processor.handleEventMessage(base, parameters, "", "ad-1", context)

    @Test
    fun persistedParametersAreSetAndAnsweredThroughTheCallback() {
        // The key and value are read from the nested payload object, and the store receives the
        // value as the raw string 3.
        send("richie.setGlobalPersistedParameter", """{"payload":{"key":"seen","value":"3"}}""")
        assertEquals("3", store.get("seen"))

        // requestIdentifier 7 ties the reply to this request: the answer comes back as an
        // executeCallback(7, ...) script whose second argument is the JSON object {"value":"3"},
        // escaped as a JavaScript string literal.
        send("richie.getGlobalPersistedParameter", """{"requestIdentifier":7,"payload":{"key":"seen"}}""")
        assertEquals(listOf("""richie.sdk.executeCallback(7, "{\"value\":\"3\"}")"""), calls)

        // A JSON null value leaves the key reading as null afterwards.
        send("richie.setGlobalPersistedParameter", """{"payload":{"key":"seen","value":null}}""")
        assertNull(store.get("seen"))
    }

    @Test
    fun appCommandsAndAnalyticsAreRouted() {
        // Disable maps to setSwipingEnabled(false) and enable maps to setSwipingEnabled(true), and
        // both are recorded in the order sent.
        send("richie.disableSwipingInContainer", "{}")
        send("richie.enableSwipingInContainer", "{}")
        send("richie.openSignIn", "{}")
        // The payload object is passed on to onSetConsent as compact JSON text, which is why the
        // expected entry reads consent {"granted":true}.
        send("richie.setConsent", """{"payload":{"granted":true}}""")
        send("richie.close", "{}")
        assertEquals(listOf("swiping false", "swiping true", "signIn", """consent {"granted":true}""", "close"), calls)

        // Only this send reaches the logger: the five commands above logged nothing, since events
        // holds exactly one entry afterwards.
        send("richie.analyticsevent", """{"payload":{"action":"tap"}}""")
        assertEquals(1, events.size)
        // Event names are JSON arrays whose first element is ad and whose second is the message
        // name as received.
        assertEquals(JSONArray().put("ad").put("richie.analyticsevent").toString(), events[0].nameJSON)
        assertEquals("ad-1", org.json.JSONObject(events[0].parametersJSON).getString("adIdentifier"))
    }

    @Test
    fun openUrlIsLoggedAndOpenedUnlessTheInterceptorTakesIt() {
        // Returning true tells the processor that the interceptor has claimed the URL.
        processor.setUrlInterceptor { it.startsWith("app://") }
        send("mraid.open", """{"payload":{"url":"app://article/1"}}""")
        // A claimed URL starts no activity and logs no event.
        assertNull(shadowOf(context).nextStartedActivity)
        assertEquals(0, events.size)

        // An unclaimed URL is opened through an ACTION_VIEW intent on the context and logged once
        // as an openUrlNotification event.
        send("mraid.open", """{"payload":{"url":"https://shop.example/offer"}}""")
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://shop.example/offer", intent.dataString)
        assertEquals(JSONArray().put("ad").put("fi.selbenix.openUrlNotification").toString(), events.single().nameJSON)
    }
}
