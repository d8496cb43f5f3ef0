/*
 * Drives NotificationDataForwarder with raw push data maps under Robolectric and inspects what the
 * shadow NotificationManager ends up holding. forward passes a channel id resource, a platform
 * icon, Activity as the tap target and 0 to handleNotification. postedIntent takes the saved
 * Intent out of the content PendingIntent of the one posted notification. One test checks that an
 * article push keeps its title and item id; the other checks that data with nothing to present
 * posts nothing.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import fi.selbenix.maggio.library.standalone.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushNotificationDataTest {
    private val context = RuntimeEnvironment.getApplication()
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun forward(data: Map<String, String>) = NotificationDataForwarder(context).handleNotification(
        data, R.string.default_notification_channel_id, android.R.drawable.ic_dialog_info, Activity::class.java, 0)

    /**
     * single() fails the test when zero notifications or more than one were posted, so every
     * caller also asserts that exactly one exists.
     */
    private fun postedIntent() = shadowOf(shadowOf(notificationManager).allNotifications.single().contentIntent).savedIntent

    @Test
    fun articlePushIsPostedWithTheArticleIdForTheTap() {
        forward(mapOf("task_id" to "1", "title" to "Breaking", "body" to "Read more", "publisher-item-id" to "a-42"))

        val notification = shadowOf(notificationManager).allNotifications.single()
        assertEquals("Breaking", shadowOf(notification).contentTitle)
        // The incoming key is hyphenated ("publisher-item-id"), but the tap intent is read with an
        // underscored extra name, so the test expects the forwarder to carry the value over under
        // that name.
        assertEquals("a-42", postedIntent().getStringExtra("publisher_item_id"))
    }

    @Test
    fun dataMatchingNoPresenterPostsNothing() {
        // Apart from task_id, this map has no title, body or item id, so no notification is
        // expected.
        forward(mapOf("task_id" to "3", "something" to "else"))
        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
    }
}
