/*
 * Turns analytics calls coming from a web view into library events. processEvent acts only on the
 * function "richie.triggerAnalyticsEvent": it parses the JSON parameters into an Event and writes
 * it through LibraryAnalytics. When an article id is given, article and feed details are added
 * first.
 */
package fi.selbenix.maggio.library.event

import com.fasterxml.jackson.databind.ObjectMapper

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.news.analytics.libraryEventWithArticleParameters

class WebViewHttpEventProcessor {
    private fun eventFromParameters(params: String?): Event? {
        if (null == params) {
            return null
        }

        // Parameters must be a JSON object holding payload.name as a string and payload.params as
        // an object. For example, {"payload":{"name":"open","params":{"page":2}}} gives event
        // "open" with attribute page=2.
        val map = ObjectMapper().readValue(params, HashMap::class.java)
        if (!map.containsKey("payload")) {
            Log.info("richie.triggerAnalyticsEvent invoked with wrong data: $params")
            return null
        }
        val payload = map["payload"] as Map<*, *>

        if (!payload.containsKey("name") || !payload.containsKey("params")) {
            Log.info("richie.triggerAnalyticsEvent invoked with wrong data: $params")
            return null
        }

        val eventName = payload["name"] as String
        val eventParams = payload["params"] as Map<*, *>

        var eventBuilder = Event.create(eventName)
        for (param in eventParams.entries) {
            val name = param.key
            val value = param.value
            if (name !is String) continue

            // Values are passed through as Jackson parsed them, so they may be numbers, booleans,
            // nested maps, lists or null.
            eventBuilder = eventBuilder.withAttribute(name, value)
        }

        return eventBuilder
    }

    private fun shouldInterceptEvent(url: String): Boolean {
        return url == "richie.triggerAnalyticsEvent"
    }

    fun processEvent(function: String?, parameters: String?, articleId: String?, feedId: String?) {
        if (null == function) return
        if (!shouldInterceptEvent(function)) return
        if (function != "richie.triggerAnalyticsEvent") {
            Log.info("Function not supported: $function")
            return
        }

        val event = eventFromParameters(parameters) ?: return
        // feedId may still be null here and is passed on as it is.
        if (null != articleId) {
            val articleEvent = libraryEventWithArticleParameters(event, articleId, feedId)
            LibraryAnalytics.write(articleEvent)
        } else {
            LibraryAnalytics.write(event)
        }
    }
}
