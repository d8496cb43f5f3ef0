/*
 * Receives Firebase messages and token updates: messages go to the shared NotificationsManager,
 * and each new token is stored, with the replaced one kept under a pending key, before the manager
 * is asked to update registration.
 */
package fi.selbenix.maggio.library.notifications

import android.content.SharedPreferences
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.Provider

class RichiePushFirebaseMessagingService : FirebaseMessagingService() {
    private val notificationsManager: NotificationsManager = Provider.static.notificationsManager
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        notificationsManager.processMessage(remoteMessage)
    }
    override fun onNewToken(newToken: String) {
        val preferences: SharedPreferences = AndroidVersionUtils.legacyPreferences(this)
        val oldToken: String? = preferences.getString(TOKEN_KEY, null)

        preferences.edit().putString(TOKEN_KEY, newToken).apply()

        // With no previous token, null is written under the pending key, which SharedPreferences
        // treats as removing that entry.
        if (!oldToken.equals(newToken))
            preferences.edit().putString(PENDING_FOR_DEREGISTER_TOKEN_KEY, oldToken).apply()

        notificationsManager.updateRegistration()
    }

    companion object {
        const val TOKEN_KEY: String = "push_instance_token"
        const val PENDING_FOR_DEREGISTER_TOKEN_KEY: String = "pending_token"
    }
}
