/*
 * Posts a system notification for a push payload. The map is first turned into an
 * NotificationAlertDescription, which supplies the title, text, extras and notification id; the
 * method returns silently when create yields null. Tapping the notification opens activityClass
 * with the item id and browser URL as extras, under the constant keys declared here.
 */
package fi.selbenix.common.notifications

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat

class NotificationAlertPresenter(private val context: Context) :
    PushNotificationDataHandler {

    companion object {
        const val KEY_PUBLISHER_ITEM_ID = "publisher_item_id"
        const val KEY_EXTERNAL_BROWSER_URL = "external_browser_url"
    }

    override fun handleNotification(
        data: Map<String, String>,
        channelIdResId: Int,
        icon: Int,
        activityClass: Class<out Activity>,
        priority: Int
    ) {
        // A payload with neither title nor body ends here, and nothing is posted.
        val description = NotificationAlertDescription.create(data) ?: return
        val builder = NotificationCompat.Builder(context, context.getString(channelIdResId))
        builder.setSmallIcon(icon)
        builder.setContentTitle(description.title)
        builder.setPriority(priority)
        builder.setSound(
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        )

        if (description.body != null) {
            builder.setContentText(description.body)
            // BigTextStyle shows the full body when the notification is expanded, beyond the
            // single line of content text.
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(description.body))
        }

        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        builder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
        builder.setAutoCancel(true)

        val intent = Intent(context, activityClass)
        // These flags start the activity as the root of a new task and clear any task already
        // there.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        val publisherItemId = description.publisherItemId
        if (publisherItemId != null) {
            intent.putExtra(KEY_PUBLISHER_ITEM_ID, publisherItemId)
        }

        val externalBrowserUrl = description.externalBrowserUrl
        if (externalBrowserUrl != null) {
            intent.putExtra(KEY_EXTERNAL_BROWSER_URL, externalBrowserUrl)
        }

        // The millisecond clock, truncated to Int, is used as the request code. Pending intents
        // made in different milliseconds therefore don't match one another, and each keeps its own
        // extras.
        val requestCode = System.currentTimeMillis().toInt()
        builder.setContentIntent(
            PendingIntent.getActivity(
                context,
                requestCode, intent,
                PendingIntent.FLAG_IMMUTABLE
            )
        )

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Posting under a repeated id replaces the earlier notification, for example a second
        // payload for the same publisher item id.
        notificationManager.notify(description.notificationIdentifier, builder.build())
    }
}
