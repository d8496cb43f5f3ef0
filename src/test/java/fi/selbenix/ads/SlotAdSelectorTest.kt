/*
 * Runs SlotAdSelector directly on an inline selector script and an in-memory parameter store, with
 * no network involved. The script reaches the store through window.richieGlobalParams and
 * window.setRichieGlobalParams, so the test exercises both directions of that bridge. It also
 * covers ad-list parsing, enableAd, display counting, and carrying counts from one selector
 * instance to another through getState and setState.
 */
package fi.selbenix.ads

import fi.selbenix.common.interfaces.ReadWriteKeyValueStore
import java.net.URL
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SlotAdSelectorTest {
    /**
     * Map-backed store whose max-age overload ignores maxAgeSeconds, so values set with age 0 stay
     * readable here.
     */
    private class Params : ReadWriteKeyValueStore {
        val values = mutableMapOf<String, String?>()

        override fun get(key: String): String? = values[key]

        override fun set(key: String, value: String) {
            values[key] = value
        }

        override fun set(key: String, value: String?, maxAgeSeconds: Double) {
            values[key] = value
        }
    }

    // Serves enabled ads that the slot has shown least; none at all to a reader marked "premium".
    private val script = """
        var adSelector = (function () {
            var ads = [{id: "a", url: "http://127.0.0.1/a.zip", byteSize: 10}, {id: "b", url: "http://127.0.0.1/b.zip"}];
            var enabled = {};
            var shown = {};
            var instance = {
                getAdList: function () { return ads; },
                enableAd: function (id) { enabled[id] = true; },
                getAd: function (query) {
                    if (String(window.richieGlobalParams("premium")) == "yes") return null;
                    var best = null;
                    ads.forEach(function (ad) {
                        var count = shown[query.slotName + ad.id] || 0;
                        if (enabled[ad.id] && (best == null || count < best.count)) best = {id: ad.id, count: count};
                    });
                    return best && {id: best.id};
                },
                didShowAdForSlot: function (id, slot) {
                    shown[slot + id] = (shown[slot + id] || 0) + 1;
                    window.setRichieGlobalParams("lastAd", id, 0);
                },
                didNotShowAdForSlot: function (id, slot) {},
                getState: function () { return JSON.stringify(shown); },
                setState: function (state) { shown = JSON.parse(state); }
            };
            return {getInstance: function () { return instance; }};
        })();
    """.trimIndent()

    /**
     * Runs getAd for a slot and extracts the id from the returned JSON text; the result is null
     * when the script returns null or the text is not a JSON object.
     */
    private fun chosen(selector: SlotAdSelector, slot: String) =
        selector.getAd(slot)?.let { (JSONTokener(it).nextValue() as? JSONObject)?.getString("id") }

    @Test
    fun picksTheLeastShownEnabledAdAndKeepsItsCountsInTheState() {
        val params = Params()
        val selector = SlotAdSelector(script, params)
        // Ad b has no byteSize in the script, and it is reported with a size of 0.
        assertEquals(
            listOf(SlotAdInfo("a", URL("http://127.0.0.1/a.zip"), 10), SlotAdInfo("b", URL("http://127.0.0.1/b.zip"), 0)),
            selector.getAdList(),
        )
        // Nothing is enabled yet, so the script's best stays null.
        assertNull(chosen(selector, "article"))

        // Both ads are now enabled with count 0; ties keep the first in list order, a, because
        // only a strictly lower count replaces best.
        selector.enableAd("b")
        selector.enableAd("a")
        assertEquals("a", chosen(selector, "article"))
        // This raises the count under key articlea to 1 and, through the bridge, stores lastAd = a
        // with max age 0.
        selector.adDidDisplay("a", "article")
        assertEquals("a", params.get("lastAd"))
        // In article, a now has 1 and b has 0, so b wins; page has no counts, so a wins there on
        // the tie rule.
        assertEquals("b", chosen(selector, "article"))
        assertEquals("a", chosen(selector, "page"))

        // A fresh instance has empty counts and no enabled ads. setState restores the counts, but
        // enableAd has to be called again, because enabled is not part of getState.
        val restored = SlotAdSelector(script, params)
        restored.setState(selector.getState()!!)
        restored.enableAd("a")
        restored.enableAd("b")
        // The restored count for a in article is 1, so b is chosen.
        assertEquals("b", chosen(restored, "article"))

        // The script reads premium through the bridge and returns null for every slot while it
        // equals yes.
        params.set("premium", "yes")
        assertNull(chosen(restored, "article"))
    }
}
