package fi.selbenix.maggio.library

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.notifications.RichiePushFirebaseMessagingService
import fi.selbenix.maggio.library.ui.LaunchActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.VendorServer

/** Push from the program's start: a Firebase message becomes a notification that opens the article; a new token is registered. */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
class PushStartTest {
    @Suppress("UNCHECKED_CAST")
    private fun registrations() = VendorServer::class.java.getDeclaredField("pushRegistrations")
        .apply { isAccessible = true }.get(AppStart.server) as Map<String, JsonObject>

    @Test
    fun anArticlePushIsShownAndANewTokenIsRegistered() {
        val app = RuntimeEnvironment.getApplication()
        AppStart.prepare(app)
        val preferences = AndroidVersionUtils.legacyPreferences(app)
        AppStart.launch()

        val service = Robolectric.setupService(RichiePushFirebaseMessagingService::class.java)
        val message = RemoteMessage.Builder("sender@fcm.googleapis.com")
            .addData("task_id", "7").addData("title", "Breaking").addData("body", "Read more")
            .addData("publisher-item-id", "a-42").build()
        service.onMessageReceived(message)
        shadowOf(Looper.getMainLooper()).idle()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals(1, notifications.size)
        assertEquals("Breaking", shadowOf(notifications[0]).contentTitle)
        val tap = shadowOf(notifications[0].contentIntent).savedIntent
        assertEquals(LaunchActivity::class.java.name, tap.component!!.className)
        assertEquals("a-42", tap.getStringExtra("publisher_item_id"))

        service.onNewToken("token-of-this-start")
        assertEquals("token-of-this-start", preferences.getString("push_instance_token", null))
        AppStart.idleUntil { registrations().containsKey("token-of-this-start") }
        assertEquals("keskihame", registrations().getValue("token-of-this-start").get("app_id").asString)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() = AppStart.startServer()

        @JvmStatic
        @AfterClass
        fun stopServer() = AppStart.stopServer()
    }
}
