package fi.selbenix.common.notifications

import android.app.Activity

/** Turns the data of a push message into a notification that opens [activityClass]. */
interface PushNotificationDataHandler {
    /**
     * channelIdResId and icon are resource ids.
     */
    fun handleNotification(
        data: Map<String, String>,
        channelIdResId: Int,
        icon: Int,
        activityClass: Class<out Activity>,
        priority: Int,
    )
}

/** The data keys that a notification description reads. */
interface PushNotificationDataHandlerDataKeyProvider {
    val dataKeys: List<String>
}
