package fi.selbenix.maggio.library

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.news.NewsArticleFragment
import fi.selbenix.maggio.library.notifications.RichiePushFirebaseMessagingService
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.reader.IssueReadingActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubserver.VendorServer

/**
 * Push from the program's start: Firebase messages become notifications whose taps open the article, the edition at
 * its page or the browser; a message without a presenter shows nothing; a new token is registered.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = LibraryApplication::class)
class PushStartTest : ServedStartTest() {
    /**
     * A getter, so each use reads the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var service: RichiePushFirebaseMessagingService
    private lateinit var library: ActivityController<LibraryActivity>

    @Suppress("UNCHECKED_CAST")
    private fun registrations() = VendorServer::class.java.getDeclaredField("pushRegistrations")
        .apply { isAccessible = true }.get(AppStart.server) as Map<String, JsonObject>

    /** Firebase delivers a data message; returns the notifications then shown. */
    private fun deliver(vararg data: Pair<String, String>): List<Notification> {
        val notifications = app.getSystemService(NotificationManager::class.java)
        // Clearing first leaves only this message's notifications in the returned list.
        notifications.cancelAll()
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build())
        // Notifications may be posted through the main looper, so it is run dry before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(notifications).allNotifications
    }

    /**
     * single() fails both when nothing shows and when more than one notification shows.
     */
    private fun push(vararg data: Pair<String, String>): Notification = deliver(*data).single()

    /** The user taps [notification]: Android starts LaunchActivity in a new task, which hands over to LibraryActivity. */
    private fun tap(notification: Notification): LibraryActivity {
        notification.contentIntent.send()
        // Firing the content intent is recorded as a start, which the check reads and takes.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(LaunchActivity::class.java.name, started.component!!.className)
        // The controller is replaced with the one relaunch returns, so later taps hand over the
        // current library.
        library = AppStart.relaunch(started, library)
        return library.get()
    }

    @Test
    fun pushesOpenTheArticleTheEditionPageAndTheBrowserAndANewTokenIsRegistered() {
        AppStart.prepare(app)
        // The user has allowed notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val preferences = AndroidVersionUtils.legacyPreferences(app)
        // The login token of the stand-in server's entitled account, as an earlier sign-in stored it.
        preferences.edit().putString(UserProfile.KEY_AUTHORIZATION, "reader-login").commit()
        // The browser's package is kept to check where the alert's link goes.
        val browser = AppStart.browser(app)
        LibraryScreen.consentOfAnEarlierStart(app)
        library = AppStart.library(AppStart.launch())
        // setupService creates the service and runs its onCreate before any message.
        service = Robolectric.setupService(RichiePushFirebaseMessagingService::class.java)

        // A fresh article that no loaded feed holds yet: the app fetches it from the article API and opens it.
        val article = push("task_id" to "7", "title" to "Storm closes the harbour", "body" to "Read more", "publisher-item-id" to "late-news")
        assertEquals("Storm closes the harbour", shadowOf(article).contentTitle)
        val articleScreen = tap(article)
        LibraryScreen.until {
            // A fragment whose view is not created yet counts as not loaded.
            articleScreen.supportFragmentManager.fragments.filterIsInstance<NewsArticleFragment>().any { fragment ->
                LibraryScreen.views(fragment.view ?: return@any false).filterIsInstance<WebView>().any { shadowOf(it).lastLoadedUrl?.contains("/late-news/") == true }
            }
        }
        // A message that no presenter takes shows nothing.
        assertEquals(emptyList<Notification>(), deliver("task_id" to "8", "poll-id" to "3"))

        val edition = "6b1d4c0e-3f57-4a8e-9a53-5b8f1d2c7e01"
        tap(push("task_id" to "9", "body" to "Sport on page 2", "issue-guid" to edition, "issue-page" to "2"))
        LibraryScreen.started(IssueReadingActivity::class.java)
        // issue-page 2 becomes stored index 1: pushes count pages from 1, the reader from 0.
        assertEquals(1, preferences.getInt("lastPageIndex.$edition", 0))

        // An alert push: NotificationAlertPresenter's notification shows its title and text; a tap opens its link in the browser.
        val alert = push("task_id" to "10", "title" to "Road works", "body" to "Expect delays", "external-browser-url" to "https://traffic.example/roadworks")
        assertEquals(listOf("Road works", "Expect delays"), listOf(shadowOf(alert).contentTitle, shadowOf(alert).contentText))
        tap(alert)
        // The browser start arrives asynchronously. peek leaves it in place for
        // nextStartedActivity to take.
        LibraryScreen.until { shadowOf(app).peekNextStartedActivity() != null }
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://traffic.example/roadworks"), opened.data)
        assertEquals(browser, opened.`package`)

        service.onNewToken("token-of-this-start")
        // The token is stored at once, before its registration reaches the server.
        assertEquals("token-of-this-start", preferences.getString("push_instance_token", null))
        LibraryScreen.until { registrations().containsKey("token-of-this-start") }
        // The registration carries the app's id from the served config.
        assertEquals("keskihame", registrations().getValue("token-of-this-start").get("app_id").asString)
    }
}
