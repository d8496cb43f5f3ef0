/*
 * Classifies a URL by running a supplied script in an embedded JavaScript engine. The script is
 * followed by a call to its parse function, wrapped in JSON.stringify, and the text returned by
 * the engine is read as JSON. Its result_type field selects a UniversalLinkParserResult subtype,
 * and the fields that subtype needs are copied over. If the result is not a string, is empty,
 * lacks a required field or has an unknown type, the answer is None. parse wraps tryParse so that
 * any exception becomes None as well.
 */
package fi.selbenix.maggio.library.util

import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.common.javascript.JavaScriptEngine
import org.json.JSONObject

/**
 * The script must define a global function parse that takes the URL string and returns an object
 * carrying result_type.
 */
class UniversalLinkParser(val universalLinkParserJs: String) {

    private val jsEngine = JavaScriptEngine()

    fun invalidate() {
        jsEngine.close()
    }

    private fun tryParse(url: String): UniversalLinkParserResult {
        // The URL is embedded as a quoted, escaped string literal
        val evaluateJs = "$universalLinkParserJs \n JSON.stringify(parse(${JSONObject.quote(url)}));"

        // A non-string engine result, such as a missing return value, ends the parse as None.
        val jsonStringOrNull = jsEngine.evaluate(evaluateJs) as? String ?: return UniversalLinkParserResult.None
        // Textual forms of "no result" are turned into None here rather than being handed to the
        // JSONObject constructor.
        if (jsonStringOrNull.isBlank() || jsonStringOrNull == "null" || jsonStringOrNull == "undefined") {
            return UniversalLinkParserResult.None
        }

        val jsonObject = JSONObject(jsonStringOrNull)
        // optString yields an empty string when result_type is absent, which reaches the final
        // else branch and gives None.
        val resultType = jsonObject.optString("result_type")

        if (resultType == "none") {
            return UniversalLinkParserResult.None
        } else {
            return when (resultType) {
                "section_front" -> {
                    // When both fields are present, id wins over url.
                    if (jsonObject.has("id")) {
                        UniversalLinkParserResult.SectionFront(jsonObject.getString("id"))
                    } else if (jsonObject.has("url")) {
                        val urlJson = jsonObject.getJSONObject("url")
                        // A missing params object becomes "{}" and so an empty map. Gson reads
                        // untyped JSON numbers as Double, so a param of 2 is stored as 2.0.
                        val params = Gson().fromJson(
                            urlJson.optJSONObject("params")?.toString() ?: "{}",
                            HashMap::class.java
                        ) as? Map<String, Any> ?: emptyMap()
                        UniversalLinkParserResult.SectionFrontUrl(
                            path = urlJson.optString("path"),
                            params = params
                        )
                    } else {
                        UniversalLinkParserResult.None
                    }
                }
                "article" -> {
                    if (jsonObject.has("id")) {
                        val articleID = jsonObject.getString("id")
                        UniversalLinkParserResult.Article(articleID)
                    } else {
                        UniversalLinkParserResult.None
                    }
                }
                "edition" -> {
                    if (jsonObject.has("id")) {
                        val editionID = jsonObject.optString("id")
                        // page_number falls back to 1 when it is absent or not numeric.
                        val page = jsonObject.optInt("page_number", 1)
                        UniversalLinkParserResult.Edition(editionID, page)
                    } else {
                        UniversalLinkParserResult.None
                    }
                }
                "section_asset" -> {
                    if (jsonObject.has("name")) {
                        UniversalLinkParserResult.SectionAsset(
                            jsonObject.optString("name")
                        )
                    } else {
                        UniversalLinkParserResult.None
                    }
                }
                else -> UniversalLinkParserResult.None
            }
        }
    }

    /**
     * The public entry point. Any exception from evaluation or JSON handling is logged at debug
     * level and answered with None.
     */
    fun parse(url: String): UniversalLinkParserResult {
        return try {
            tryParse(url)
        } catch (e: Exception) {
            Log.debug("Error evaluating js $e")
            UniversalLinkParserResult.None
        }
    }
}
