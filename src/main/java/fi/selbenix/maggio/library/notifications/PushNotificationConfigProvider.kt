/*
 * Supplies what the manager and registerer need from the user profile: the push configuration, the
 * data keys to copy from incoming messages, and a new NotificationDataForwarder per call.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import fi.selbenix.common.notifications.NotificationAlertDescription
import fi.selbenix.common.notifications.PushNotificationDataHandler
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.maggio.library.UserProfile

class PushNotificationConfigProvider(val userProfile: UserProfile) {
    fun createPushNotificationDataHandler(context: Context): PushNotificationDataHandler =
        NotificationDataForwarder(context)

    fun getPushNotificationConfig(): PushNotificationsConfiguration? = userProfile.getPushNotificationsConfiguration()

    fun getPushNotificationDataKeys(): List<String> {
        return NotificationAlertDescription.dataKeys
    }
}
