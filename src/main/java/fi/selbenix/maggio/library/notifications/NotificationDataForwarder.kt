/*
 * Routes incoming push data to a presenter chosen by which keys the data holds, passing channel,
 * icon, activity class and priority through unchanged.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Activity
import android.content.Context

import fi.selbenix.common.Log
import fi.selbenix.common.notifications.NotificationAlertDescription
import fi.selbenix.common.notifications.NotificationAlertPresenter
import fi.selbenix.common.notifications.PushNotificationDataHandler

/**
 * Forwards handling of notification data to the correct handler/presenter based on the data.
 */
class NotificationDataForwarder(val context: Context) : PushNotificationDataHandler {
    override fun handleNotification(data: Map<String, String>,
                                    channelIdResId: Int,
                                    icon: Int,
                                    activityClass: Class<out Activity?>,
                                    priority: Int) {

        // The issue bookmark check comes first and needs every one of its four keys, task_id
        // included. The alert presenter is chosen if any single alert key is present, and data
        // matching neither is only logged.
        val handler = if (data.keys.containsAll(NotificationIssueBookmarkDescription.dataKeys)) {
            NotificationIssueBookmarkAlertPresenter(context)
        } else if (data.keys.any { dataKey -> NotificationAlertDescription.dataKeys.contains(dataKey) }) {
            NotificationAlertPresenter(context)
        } else {
            Log.warn("Could not handle notification")
            null
        }

        handler?.handleNotification(data, channelIdResId, icon, activityClass, priority)
    }
}
