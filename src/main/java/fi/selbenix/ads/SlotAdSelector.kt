/*
 * Runs a JavaScript ad-selection script in an embedded engine and forwards each Kotlin call to the
 * script's `as` object as evaluated source text. The constructor creates the engine, exposes the
 * global parameter store to the script as window, runs the script, then creates `as`; every later
 * method depends on that order. String arguments are quoted before being spliced into source, and
 * results return as strings. If the engine could not be created or has been released, calls do
 * nothing and getters return null.
 */
package fi.selbenix.ads

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.ReadWriteKeyValueStore
import fi.selbenix.common.javascript.JavaScriptEngine
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class SlotAdSelector(adSelectorJavascript: String, globalParameters: ReadWriteKeyValueStore): ISlotAdSelector {
    /**
     * Null when creation failed or after release; every call goes through ?. so it then becomes a
     * no-op.
     */
    private var jsEngine: JavaScriptEngine?

    init {
        try {
            jsEngine = JavaScriptEngine()
        } catch (error: Error) {
            Log.error("Could not create JavaScript engine. Slot ads are effectively disabled.")
            Log.error(error)
            jsEngine = null
        }

        val javaInterface = object: AdSelectorJavaInterface {
            override fun richieGlobalParams(key: String): String? {
                return globalParameters.get(key)
            }

            override fun setRichieGlobalParams(key: String, value: String, mode: Int) {
                globalParameters.set(key, value)
            }
        }
        // The bridge must be registered before the script runs so that the script can reach the
        // store through window.
        jsEngine?.set("window", AdSelectorJavaInterface::class.java, javaInterface)
        jsEngine?.evaluate(adSelectorJavascript)
        // Every method below calls into this global `as`.
        jsEngine?.evaluate("var as = adSelector.getInstance()")
    }

    override fun adDidDisplay(adIdentifier: String, slotName: String) {
        Log.debug { "$adIdentifier, $slotName" }
        try {
            // JSONObject.quote yields an escaped, quoted string literal, so an identifier
            // containing quotes cannot break the evaluated source.
            jsEngine?.evaluate("as.didShowAdForSlot(${JSONObject.quote(adIdentifier)}, ${JSONObject.quote(slotName)})")
        } catch (exception: Exception) {
            Log.error(exception)
        }
    }

    override fun adDidNotDisplay(adIdentifier: String, slotName: String) {
        Log.debug { "$adIdentifier, $slotName" }
        try {
            jsEngine?.evaluate("as.didNotShowAdForSlot(${JSONObject.quote(adIdentifier)}, ${JSONObject.quote(slotName)})")
        } catch (exception: Exception) {
            Log.error(exception)
        }
    }

    override fun enableAd(identifier: String) {
        Log.debug { "Enabling ad: $identifier" }
        try {
            jsEngine?.evaluate("as.enableAd(${JSONObject.quote(identifier)})")
        } catch (exception: Exception) {
            Log.error(exception)
        }
    }

    override fun getAd(slot: String): String? {
        Log.debug { "slot: $slot" }
        // For slot top the evaluated source is JSON.stringify(as.getAd({"slotName":"top"})), so
        // the caller receives the ad as JSON text.
        val slotName = "{\"slotName\":${JSONObject.quote(slot)}}"
        var result: String? = null
        try {
            result = jsEngine?.evaluate("JSON.stringify(as.getAd($slotName))") as String?
        } catch (exception: Exception) {
            Log.error(exception)
        }
        return result
    }

    override fun getAdList(): List<SlotAdInfo>? {
        var result: List<SlotAdInfo>? = null
        try {
            // With no engine the non-null cast throws, and the catch returns null rather than an
            // empty list.
            val resultString: String = jsEngine?.evaluate("JSON.stringify(as.getAdList())") as String
            val adArray = JSONArray(resultString)
            val adList = mutableListOf<SlotAdInfo>()
            // An empty array gives an empty list; a missing id or url, or a malformed url, throws
            // and drops the whole list.
            for (i in 0 .. adArray.length() - 1) {
                val adJsonObject: JSONObject = adArray.getJSONObject(i)
                val id = adJsonObject.getString("id")
                val adUrlString = adJsonObject.getString("url")
                val adUrl = URL(adUrlString)
                // A missing byteSize becomes 0.
                val byteSize = adJsonObject.optLong("byteSize")
                adList.add(SlotAdInfo(id, adUrl, byteSize))
            }
            result = adList
        } catch (exception: Exception) {
            Log.error(exception)
        }
        return result
    }

    override fun getState(): String? {
        var result: String? = null
        try {
            result = jsEngine?.evaluate("as.getState()") as String
        } catch (exception: Exception) {
            Log.error(exception)
        }
        return result
    }

    override fun release() {
        jsEngine?.let {
            it.close()
            // Cleared after close so that a second release, or any later call, does nothing.
            jsEngine = null
        }
    }

    override fun setState(state: String) {
        try {
            jsEngine?.evaluate("as.setState(${JSONObject.quote(state)})")
        } catch (exception: Exception) {
            Log.error(exception)
        }
    }

    interface AdSelectorJavaInterface {
        fun richieGlobalParams(key: String): String?
        fun setRichieGlobalParams(key: String, value: String, mode: Int)
    }
}
