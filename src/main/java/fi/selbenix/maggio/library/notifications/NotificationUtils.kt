/*
 * Creates and deletes notification channels through the system NotificationManager; on Android
 * versions before O, where channels do not exist, both calls return without doing anything.
 */
package fi.selbenix.maggio.library.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

object NotificationUtils {
    fun configureNotificationChannel(context: Context, channelId: String, channelName: String, isAutomaticChannelBadge: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
        // The flag sets whether this channel's notifications may show as a badge on the launcher
        // icon.
        channel.setShowBadge(isAutomaticChannelBadge)
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    fun deleteNotificationChannel(context: Context, channelId: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        context.getSystemService(NotificationManager::class.java).deleteNotificationChannel(channelId)
    }
}
