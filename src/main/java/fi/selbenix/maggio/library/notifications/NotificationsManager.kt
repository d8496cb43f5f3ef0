/*
 * Receives push messages, either as a Firebase RemoteMessage or as a Bundle of extras, and runs
 * their handling through an AppStateExecutor. Data payloads are reduced to a string map and
 * forwarded to the data handler that PushNotificationConfigProvider creates. A notification's body
 * is shown as a long toast on the main looper when a push configuration exists and a foreground
 * toast poster is available. The same executor also runs
 * PushNotificationRegisterer.updateRegistrationIfNeeded, which callers trigger directly or through
 * the Android 13 notification permission prompt.
 */
package fi.selbenix.maggio.library.notifications

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.collection.ArrayMap
import com.google.firebase.messaging.RemoteMessage
import fi.selbenix.common.Log
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.AppStateExecutor
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.util.ForegroundToastPoster

class NotificationsManager(
    private val context: Context,
    userProfile: UserProfile,
    private val preferences: SharedPreferences,
    private val pushNotificationConfigProvider: PushNotificationConfigProvider,
) {
    /**
     * Built once here; its constructor reads the stored token and subscribes to external user id
     * changes, so registration state lives as long as this manager.
     */
    private val registerer = PushNotificationRegisterer(context, userProfile, pushNotificationConfigProvider, preferences)
    private val appStateExecutor = AppStateExecutor()

    fun processMessage(remoteMessageData: Bundle?) {
        appStateExecutor.execute {
            if (remoteMessageData != null) {
                // Only task_id and the configured data keys are copied; a key missing from the
                // bundle maps to null, which handleNotification later drops.
                val dataMap: MutableMap<String, String?> = ArrayMap()
                dataMap["task_id"] = remoteMessageData.getString("task_id")
                for (key in pushNotificationConfigProvider.getPushNotificationDataKeys()) {
                    dataMap[key] = remoteMessageData.getString(key)
                }
                processData(dataMap)
            }
        }
    }

    fun processMessage(remoteMessage: RemoteMessage) {
        appStateExecutor.execute {
            Log.info("Received push notification: $remoteMessage")
            // Both parts are handled independently, so a message carrying a notification and data
            // gives a toast and a forwarded data map.
            processNotification(remoteMessage.notification)
            processData(remoteMessage.data)
        }
    }

    private fun handleNotification(data: Map<String, String?>) {
        // Null values are removed so the handler gets non-null strings, e.g. {task_id=7,
        // title=null} is passed on as {task_id=7}.
        pushNotificationConfigProvider.createPushNotificationDataHandler(context).handleNotification(data.filterValues { it != null }.mapValues { it.value!! },
            R.string.default_notification_channel_id,
            R.drawable.issue_download_notification_small_icon,
            LaunchActivity::class.java, 0)
    }

    private fun processData(data: Map<String, String?>?) {
        if (data == null) {
            Log.warn("Wrong data in FCM message")
        } else {
            // A missing token or task id only logs a warning; the data is still forwarded in every
            // non-null case.
            val tokenStored: String? = preferences.getString(RichiePushFirebaseMessagingService.TOKEN_KEY, null)
            val id = data["task_id"]
            if (tokenStored == null) {
                Log.warn("No token stored available.")
            }
            if (id == null) {
                Log.warn("Notification id is missing from  message")
            }
            handleNotification(data)
        }
    }

    private fun processNotification(notification: RemoteMessage.Notification?) {
        val pushNotificationsConfiguration: PushNotificationsConfiguration? = pushNotificationConfigProvider.getPushNotificationConfig()
        // Without a push configuration from the user profile no toast is shown, even for a message
        // that has a body.
        if (notification == null || pushNotificationsConfiguration == null) return
        showNotificationToast(notification)
    }

    private fun showNotificationToast(notification: RemoteMessage.Notification) {
        // The toast work is queued on the main looper; a null body or missing poster makes the
        // queued work do nothing.
        val mainLooperHandler = Handler(Looper.getMainLooper())
        mainLooperHandler.post(Runnable {
            val text = notification.body
            val toastPoster: ForegroundToastPoster? = getForegroundToastPoster()
            if (text == null || toastPoster == null) return@Runnable
            toastPoster.post(text, Toast.LENGTH_LONG)
        })
    }

    /**
     * A bundle counts as a push notification exactly when it has a non-null task_id string; a null
     * bundle gives false.
     */
    public fun checkNotificationFromBundle(dataBundle: Bundle?): Boolean =
        dataBundle?.getString("task_id") != null

    /**
     * Per-instance flag, so the permission dialog is launched at most once for this manager's
     * lifetime, even if the user declines.
     */
    private var hasAskedForNotificationPermission: Boolean = false

    fun requestNotificationPermissionIfNeeded(activity: AppCompatActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!AndroidVersionUtils.areNotificationsEnabled(activity) && !hasAskedForNotificationPermission) {
                // The granted value is not read; registration is re-checked either way, and any
                // request it sends reports the current notifications_enabled state.
                activity.registerForActivityResult(ActivityResultContracts.RequestPermission(),
                    ActivityResultCallback<Boolean> { isGranted ->
                        updateRegistration()
                    }).launch(Manifest.permission.POST_NOTIFICATIONS)
                hasAskedForNotificationPermission = true
            }
        }
    }

    fun updateRegistration() {
        appStateExecutor.execute { registerer.updateRegistrationIfNeeded() }
    }

    private fun getForegroundToastPoster(): ForegroundToastPoster? {
        // Provider.async or its toast poster wrapper may be null; either case returns null and the
        // toast is skipped.
        val toastPoster: ProviderSingleWrapper<ForegroundToastPoster>? = Provider.async?.getToastPoster()
        return if (toastPoster == null) {
            null
        } else {
            toastPoster.get()
        }
    }
}
