/*
 * Merges several feed JSON documents into one by running a supplied JavaScript merge function in a
 * fresh JavaScriptEngine. Jackson extracts each feed's "articles" list, and feeds that fail to
 * parse or lack that list are left out. The script's output is wrapped as {"articles": ...} and
 * returned as a JSON string, with null meaning no usable result.
 */
package fi.selbenix.maggio.library.localnews

import com.fasterxml.jackson.databind.ObjectMapper
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.http.AnalyticsJsonWrapperArray
import fi.selbenix.common.javascript.JavaScriptEngine
import java.util.HashMap

public class LocalNewsFeedsMerger (private val functionProvider:() -> String?) {
    public fun merge(feeds: List<String>) : String? {
        if (feeds.isEmpty()) {
            return null
        }

        // Called on every merge, so the function text is obtained anew each time.
        val javascriptFunction = functionProvider()
        if (javascriptFunction == null) {
            return null
        }

        val javaScriptEngine = JavaScriptEngine()
        // For example, three feeds with one malformed yield two article lists passed to the
        // script.
        val listOfFeedArticles = feeds.mapNotNull {
            try {
                val objectMapper = ObjectMapper()
                val feedMap = objectMapper.readValue(it, HashMap::class.java) as? Map<String, Any>
                feedMap?.get("articles") as? List<Any>
            } catch (e: Throwable) {
                Log.warn(e)
                null
            }
        }

        // The provided script must define merge(feeds), which receives the article arrays of all feeds
        val script = """
            $javascriptFunction

            var feeds = ${AnalyticsJsonWrapperArray(listOfFeedArticles)}

            var mergedFeed = { "articles" : merge(feeds) }

            JSON.stringify(mergedFeed)
        
        """

        // A non-string result fails the cast and is caught here, so it returns null; the engine is
        // closed on both paths.
        val result = try {
            javaScriptEngine.evaluate(script) as String
        } catch (e: Exception) {
            Log.error(e)
            javaScriptEngine.close()
            return null
        }
        javaScriptEngine.close()

        // JSON.stringify results of "undefined" or "null", and blank output, count as no merged
        // feed.
        if (result == "undefined" || result == "null" || result.isBlank()) {
            return null
        }

        return result
    }
}
