/*
 * Tests ReviewPromptTracker against real SharedPreferences, and the choice between singular and
 * plural format in PluralFormatString. The tracker test shows that stored launches are capped at
 * the first constructor argument, and that the prompt date lives on in a new tracker over the same
 * preferences.
 */
package fi.selbenix.maggio.library.standalone

import android.content.Context
import fi.selbenix.maggio.library.reviews.ReviewPromptTracker
import fi.selbenix.maggio.library.util.PluralFormatString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    @Test
    fun reviewPromptTrackerKeepsOnlyTheNewestLaunches() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("review", Context.MODE_PRIVATE)
        val tracker = ReviewPromptTracker(2, prefs)
        assertNull(tracker.getLastPromptDate())
        repeat(3) { tracker.onAppLaunch() }
        // Three launches with a limit of 2 leave only two entries.
        assertEquals(2, tracker.getAppLaunches().size)
        tracker.onPromptRequested()
        // The date is read through a fresh tracker, so it must come from the preferences. It has
        // to lie within five seconds of now.
        assertTrue(System.currentTimeMillis() - ReviewPromptTracker(2, prefs).getLastPromptDate()!!.time < 5000)
    }

    @Test
    fun pluralFormatPicksOneOnlyForExactlyOne() {
        val plural = PluralFormatString("%d articles", "%d article")
        assertEquals("1 article", plural.formattedForCount(1))
        assertEquals("0 articles", plural.formattedForCount(0))
        // With a null singular form, the plural string is used even for a count of 1. A count of 0
        // always takes the plural.
        assertEquals("1 articles", PluralFormatString("%d articles", null).formattedForCount(1))
    }
}
