package fi.selbenix.maggio.library

import android.Manifest
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettingsFragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LibraryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.VendorServer

/**
 * Push settings from the program's start: the settings tab's "Manage notifications" lists the served topics; a switch
 * re-registers; the top bar's Notifications button opens them too.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
class PushSettingsStartTest : ServedStartTest() {
    /**
     * pushRegistrations is private to VendorServer and read by reflection. It is keyed by push
     * token and gives null until that token has registered.
     */
    @Suppress("UNCHECKED_CAST")
    private fun registeredTopics(): List<String>? = (VendorServer::class.java.getDeclaredField("pushRegistrations")
        .apply { isAccessible = true }.get(AppStart.server) as Map<String, JsonObject>)["token-of-an-earlier-start"]
        ?.getAsJsonArray("topics")?.map { it.asString }

    /** The switches of the topics list, by the name they show. */
    private fun topicSwitches(library: LibraryActivity): Map<String, SwitchCompat> =
        library.findViewById<RecyclerView>(R.id.push_notifications_ui_topics_list)
            ?.let { list -> LibraryScreen.views(list).filterIsInstance<SwitchCompat>().associateBy { it.text.toString() } } ?: emptyMap()

    @Test
    fun manageNotificationsShowsTheServedTopicsAndASwitchReachesTheRegistration() {
        val app = RuntimeEnvironment.getApplication()
        AppStart.prepare(app)
        // The user has allowed notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        LibraryScreen.consentOfAnEarlierStart(app)
        val library = AppStart.library(AppStart.launch()).get()
        // The topics that are on by default, the unnamed one included, are registered at the start.
        LibraryScreen.until { registeredTopics() == listOf("breaking", "service") }

        // The last tab of the News group is the settings; there the user taps "Manage notifications".
        LibraryScreen.openSettings(library)
        LibraryScreen.tap(library.window.decorView, "Manage notifications")
        LibraryScreen.until { topicSwitches(library).size == 2 }

        val settings = library.supportFragmentManager.fragments.filterIsInstance<PushNotificationSettingsFragment>().single()
        val view = settings.requireView()
        assertTrue(view.findViewById<SwitchCompat>(R.id.push_notifications_ui_master_switch).isChecked)
        assertEquals("Choose what we may notify you about.", view.findViewById<TextView>(R.id.push_notifications_ui_topics_description).text.toString())
        // One switch per named topic, each as the served config and the user's choices set it; the unnamed topic is not listed.
        assertEquals(mapOf("Breaking news" to true, "Sport" to false), topicSwitches(library).mapValues { it.value.isChecked })
        assertTrue(LibraryScreen.views(view).filterIsInstance<TextView>().any { it.text == "Results as they come" })

        // Each switch re-registers the whole list, not just the changed topic.
        topicSwitches(library).getValue("Breaking news").performClick()
        LibraryScreen.until { registeredTopics() == listOf("service") }
        topicSwitches(library).getValue("Sport").performClick()
        LibraryScreen.until { registeredTopics() == listOf("sport", "service") }
        topicSwitches(library).getValue("Breaking news").performClick()
        // Breaking returns to the front on re-enabling, in the order the topics keep, not the
        // order of the taps.
        LibraryScreen.until { registeredTopics() == listOf("breaking", "sport", "service") }
        assertEquals(mapOf("Breaking news" to true, "Sport" to true), topicSwitches(library).mapValues { it.value.isChecked })

        // The user closes the settings; in the Books group the top bar's Notifications button, as the served config
        // sets it, opens them again with the choices kept.
        library.findViewById<Button>(R.id.m_push_notification_settings_close_button).performClick()
        // This waits for the settings fragment to leave before tapping Books, so no stale settings
        // view answers the next lookups.
        LibraryScreen.until { library.supportFragmentManager.fragments.none { it is PushNotificationSettingsFragment } }
        LibraryScreen.tap(library.findViewById(R.id.m_bottom_navigation_bar), "Books")
        // Only a shown button counts: views of other groups can carry the same description.
        LibraryScreen.waitFor { LibraryScreen.views(library.window.decorView).filterIsInstance<ImageButton>().find { it.isShown && it.contentDescription == "Notifications" } }
            .performClick()
        LibraryScreen.until { topicSwitches(library).size == 2 }
        // The choices made above survive closing and reopening.
        assertEquals(mapOf("Breaking news" to true, "Sport" to true), topicSwitches(library).mapValues { it.value.isChecked })
    }
}
