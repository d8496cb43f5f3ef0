/*
 * Rewrites feed or article JSON by running a JavaScript filter supplied at construction, passing
 * it the current analytics context. Each call builds a script that defines the filter source,
 * embeds the inputs as quoted string literals, and ends with an expression that calls filter or
 * filterArticle if it is defined, or echoes the input if not. Every call creates and closes its
 * own JavaScriptEngine. An exception, a non-string result, or a result of "undefined", "null" or
 * blank returns the original JSON unchanged.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.http.AnalyticsJsonWrapper
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.javascript.JavaScriptEngine

import org.json.JSONObject

/**
 * Helper class to filter feed based on [AnalyticsContextProvider]
 * @property feedFilterFunctionJs javascript filter function
 * @property analyticsContextProvider provider which returns analytics context
 */
class FeedTransformer(
    private val feedFilterFunctionJs: String,
    private val analyticsContextProvider: AnalyticsContextProvider
) {
    public fun transform(feedJson: String, identifier: String?): String {
        // Without an identifier no script runs at all.
        if (identifier == null) {
            Log.debug("transform function can't be used, identifier is null")
            return feedJson
        }

        val contextMap = analyticsContextProvider.analyticsContext()
        val analyticsContext = AnalyticsJsonWrapper(contextMap)

        val engine = JavaScriptEngine()
        // JSONObject.quote turns each JSON text into a JS string literal that the script parses
        // itself, so the payload is never spliced in as code. The final ternary is the script's
        // value.
        val transformFunction = """
            $feedFilterFunctionJs
            
            var feedInput = ${JSONObject.quote(feedJson)};

            (typeof filter !== 'undefined') ? JSON.stringify(filter(${JSONObject.quote(identifier)}, JSON.parse(feedInput), JSON.parse(${JSONObject.quote(analyticsContext.toString())}))) : feedInput; 
        """
        // A non-string result fails the cast and is handled like any other exception. The engine
        // is closed on both the failure path and the success path.
        val result = try {
            engine.evaluate(transformFunction) as String
        } catch (e: Exception) {
            Log.debug("error using the transform function")
            Log.error(e)
            engine.close()
            return feedJson
        }
        engine.close()

        // If filter returns null, JSON.stringify gives "null", so the original feed is kept.
        return if (result == "undefined" || result == "null" || result.isBlank()) {
            Log.debug("no results from the transform function")
            feedJson
        } else {
            result
        }
    }

    /**
     * Works like transform, but calls filterArticle with the parsed article and the context only.
     * There is no identifier and no null guard.
     */
    public fun transformArticle(json: String): String {
        val contextMap = analyticsContextProvider.analyticsContext()
        val analyticsContext = AnalyticsJsonWrapper(contextMap)

        val engine = JavaScriptEngine()

        val feedInput = JSONObject.quote(json)
        val analyticsContextJson = JSONObject.quote(analyticsContext.toString())
        val transformFunction = """
            $feedFilterFunctionJs
            
            var feedInput = $feedInput;
            var contextJSON = $analyticsContextJson;

            (typeof filterArticle !== 'undefined') ? JSON.stringify(filterArticle(JSON.parse(feedInput), JSON.parse(contextJSON))) : feedInput;            
        """
        val result = try {
            engine.evaluate(transformFunction) as String
        } catch (e: Exception) {
            Log.debug("error using the transform function")
            Log.error(e)
            engine.close()
            return json
        }
        engine.close()

        return if (result == "undefined" || result == "null" || result.isBlank()) {
            Log.debug("no results from the transform function")
            json
        } else {
            result
        }
    }
}
