/*
 * Builds and posts a system notification for an issue bookmark push. The data is parsed into a
 * NotificationIssueBookmarkDescription and shown with the app label as title and the body as
 * expanded text. Tapping it launches activityClass in a fresh task with the GUID and page as
 * extras.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager

import androidx.core.app.NotificationCompat

import fi.selbenix.common.notifications.PushNotificationDataHandler
import fi.selbenix.maggio.library.standalone.R

class NotificationIssueBookmarkAlertPresenter(val context: Context) : PushNotificationDataHandler {
    override fun handleNotification(data: Map<String, String>,
                                    channelIdResId: Int,
                                    icon: Int,
                                    activityClass: Class<out Activity?>,
                                    priority: Int) {
        // Data lacking body, GUID or page is dropped without a notification.
        val notificationDescription = NotificationIssueBookmarkDescription.create(data) ?: return

        // The channel comes from the default_notification_channel_id resource; channelIdResId is
        // not read.
        val builder = NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id))
        builder.setSmallIcon(icon)

        val contentTitle = context.getString(context.applicationInfo.labelRes)
        builder.setContentTitle(contentTitle)
        builder.setContentText(notificationDescription.body)
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(notificationDescription.body))

        builder.setPriority(priority)
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        builder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
        builder.setAutoCancel(true)

        val intent = Intent(context, activityClass)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        // These are the extras IntentIssueBookmarkOpener later reads back.
        intent.putExtra(NotificationIssueBookmarkDescription.KEY_ISSUE_GUID, notificationDescription.issueGuid)
        intent.putExtra(NotificationIssueBookmarkDescription.KEY_ISSUE_PAGE, notificationDescription.issuePage)

        // The millisecond clock is truncated to its low 32 bits. A fresh request code per call
        // keeps an earlier pending intent, with its old extras, from being reused.
        val requestCode = System.currentTimeMillis().toInt()
        val pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE)
        builder.setContentIntent(pendingIntent)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The id depends only on GUID and page, so a repeat push for the same page replaces the
        // notification already shown.
        notificationManager.notify(notificationDescription.getNotificationIdentifier(), builder.build())
    }
}
