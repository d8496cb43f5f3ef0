/*
 * Checks the HTTP event logger end to end against a loopback server that records each request's
 * URI and body into a queue, so the test thread can wait for what the logger sends. The
 * configuration maps one event to two requests and ties the UserEmail attribute to the "personal"
 * consent key. The Consent stub grants no keys, so the test expects only the first request, with
 * its templates filled and UserEmail dropped. A second test checks the number types that decoding
 * of "external" settings keeps.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.common.urldownload.URLDownloadQueue
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HttpEventLoggerTest {
    /**
     * The server's handler threads add to this, and the test thread takes from it with poll
     * timeouts, so a missing request shows up as null rather than a hang.
     */
    private val received = LinkedBlockingQueue<Pair<String, String>>()
    /**
     * Port 0 lets the system pick a free port, which base reads back once the server is bound;
     * JUnit builds a fresh instance, and so a fresh server, for each test.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            received.add(exchange.requestURI.toString() to exchange.requestBody.readBytes().decodeToString())
            // A length of -1 sends the 204 with no body.
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun tearDown() {
        server.stop(0)
    }

    /**
     * Properties initialise in declaration order, so base is already set here. {{UserEmail}} sits
     * unquoted in body_json, so a dropped attribute is expected to leave the JSON literal null
     * there, not a string.
     */
    private val configuration = Gson().fromJson(
        """{
          "events": {"Article: Open": [
            {"url": "$base/events?session={{session_id}}", "method": "POST",
             "body_json": "{\"name\": \"{{event_name}}\", \"article\": \"{{ArticleId}}\", \"user\": {{UserEmail}}}"},
            {"url": "$base/marketing", "required_privacy_policy_consent_key": "marketing", "body": "x"}
          ]},
          "attributes_requiring_privacy_policy_consent_keys": [
            {"required_privacy_policy_consent_key": "personal", "attributes": ["UserEmail"]}
          ]
        }""",
        HttpAnalyticsConfiguration::class.java,
    )

    /**
     * Answers only by membership in keys and ignores listeners, so consent cannot change during a
     * test.
     */
    private class Consent(private val keys: Set<String>) : PrivacyPolicyConsentInterface {
        override val iabString = ""
        override val usString = ""
        override fun hasPrivacyConsentForKey(key: String) = key in keys
        override fun getAcceptedKeys() = keys.toList()
        override fun addListener(listener: PrivacyPolicyConsentListener) {}
    }

    @Test
    fun eventIsSentAsConfiguredWithoutAttributesLackingConsent() {
        val logger = HttpEventLogger(
            configuration, null, URLDownloadQueue("analytics", RuntimeEnvironment.getApplication()), "agent",
            { Consent(emptySet()) }, null,
        )
        logger.onCreate(RuntimeEnvironment.getApplication())
        logger.startSession()

        logger.onEvent(Event.create("Article: Open").withAttribute("ArticleId", "a1").withAttribute("UserEmail", "u@example.org"))
        // Has no entry in the configuration, so it should send nothing; the final one-second poll
        // checks this.
        logger.onEvent(Event.create("Not configured"))

        val (path, body) = received.poll(20, TimeUnit.SECONDS)!!
        val json = JSONObject(body)
        // The session_id read back from the logger must appear in the path, which shows the
        // {{session_id}} template was filled.
        assertEquals("/events?session=${logger.analyticsContext()["session_id"]}", path)
        assertEquals("Article: Open", json.getString("name"))
        assertEquals("a1", json.getString("article"))
        assertEquals(JSONObject.NULL, json.get("user"))
        // Nothing else may arrive: not the marketing request, whose "marketing" key is not
        // granted, and nothing for the unconfigured event.
        assertNull(received.poll(1, TimeUnit.SECONDS))
    }

    @Test
    fun externalSettingsKeepTheirNumbersWhole() {
        val decoded = JsonSerialization.default.decodeFromString(
            HttpAnalyticsConfiguration.serializer(),
            """{"external": {"tracker": {"latitude": 60.1698557, "ratio": 0.5, "count": 3}}}""",
        )

        // Boxed equals also compares types, so each value must decode as exactly Double, Float or
        // Int. 60.1698557 as a Float would keep only about seven digits (60.16986), so it must
        // stay Double, while 0.5, which Float holds exactly, is expected as 0.5f.
        assertEquals(mapOf("latitude" to 60.1698557, "ratio" to 0.5f, "count" to 3), decoded.external!!["tracker"])
    }
}
