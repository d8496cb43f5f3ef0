/*
 * Keeps the server-side push registration in step with local state by comparing remembered values
 * with SharedPreferences and the current configuration each time updateRegistrationIfNeeded runs.
 * Active topics are derived from the configuration through PushNotificationSettings; a topic or
 * token change first sends a subscription status to analytics, then a register request through
 * NotificationRequestHandler. OS version, app version and sender id are saved only on runs that
 * send a register request. A replaced token stored under the pending key is deregistered with an
 * empty topic list and then removed.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.os.Build
import fi.selbenix.common.Log
import fi.selbenix.common.UserAgent
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.Librarian
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.sendNotificationsSubscriptionStatus
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettings
import fi.selbenix.maggio.library.standalone.R
import io.reactivex.disposables.CompositeDisposable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// This class is responsible for registering and deregistering the device for push notifications.
// The registration, or token is received trough the RichiePushFirebaseMessagingService. When we
// get a new token, the onNewToken gets called and we save the token to SharedPreferences.
// Registration will happen when the active topics change, the firebase push token changes, the
// externalUserId changes, the OS or app version changes, or no firebase sender id has been saved yet.
class PushNotificationRegisterer(
    context: Context,
    userProfile: UserProfile,
    pushNotificationConfigProvider: PushNotificationConfigProvider,
    preferences: SharedPreferences,
) {
    private var context: Context
    private var pushNotificationConfigProvider: PushNotificationConfigProvider
    /**
     * Topics last reported to analytics; seeded in init from the configuration, so the topics
     * present at start-up alone do not count as a change.
     */
    private var currentActiveTopics: List<String> = listOf()
    /**
     * Makes sendInitialStatusIfNotSent report to analytics once per instance.
     */
    private var initialStatusSentToAnalytics: Boolean = false
    /**
     * Seeded from preferences, so a stored token that is unchanged since the last start does not
     * look new.
     */
    private var currentToken: String?
    private var preferences: SharedPreferences
    private val disposeBag: CompositeDisposable = CompositeDisposable()
    /**
     * Starts null, so the first run registers whenever the profile already has an external user
     * id; a null id on both sides counts as unchanged.
     */
    private var currentExternalUserId: String? = null
    private var userProfile: UserProfile? = null

    init {
        this.context = context
        this.pushNotificationConfigProvider = pushNotificationConfigProvider
        this.userProfile = userProfile
        this.preferences = preferences
        currentToken = preferences.getString(RichiePushFirebaseMessagingService.TOKEN_KEY, null)
        val pushNotificationsConfiguration: PushNotificationsConfiguration? = pushNotificationConfigProvider.getPushNotificationConfig()
        if (pushNotificationsConfiguration != null) {
            currentActiveTopics = currentActiveTopicsFromConfig(pushNotificationsConfiguration)
        }

        // Every emission re-runs updateRegistrationIfNeeded directly, not through the
        // AppStateExecutor that NotificationsManager uses.
        userProfile.externalUserIdObservable.subscribeBy(onNext = { updateRegistrationIfNeeded() })
            .disposeIn(disposeBag)
    }

    private fun currentActiveTopicsFromConfig(conf: PushNotificationsConfiguration): List<String> {
        val userProfile: UserProfile = userProfile ?: return emptyList()
        val settings: PushNotificationSettings = PushNotificationSettings(userProfile, conf)
        // Example: topics a (hidden, enabled), b (named, enabled) and c (disabled) give [a, b]
        // when user-visible notifications are on and [a] when they are off.
        val shouldRegisterNamedSubscriptions = settings.areUserVisiblePushNotificationsEnabled

        return conf.topics.mapNotNull { topic ->
            val id = topic.id ?: run {
                // Topics without an id are skipped with a warning rather than failing the whole
                // list.
                Log.warn("null topic or null id found")
                return@mapNotNull null
            }

            // Enabled hidden topics are subscribed; enabled user-visible topics only
            // when user-visible push notifications are enabled as well.
            if (!settings.isTopicEnabled(id) || (topic.name != null && !shouldRegisterNamedSubscriptions))
                null
            else
                id
        }
    }

    private fun deregisterToken(
        firebaseToken: String, appId: String, userAgent: String?,
        buildVersion: String, requestHandler: NotificationRequestHandler,
        externalUserId: String?, areNotificationsEnabled: Boolean,
    ) {
        // Same body as a register request but with an empty topics array and no
        // firebase_sender_id; a JSON error is logged and nothing is sent.
        val requestJsonObject: JSONObject = JSONObject()
        try {
            requestJsonObject.put("app_id", appId)
            // app_install_id is added only when both an install identifier provider and its id
            // exist.
            AppInstallIdentifier.provider?.let { installIdentifier: AppInstallIdentifier ->
                installIdentifier.id?.let { appInstallId: String ->
                    requestJsonObject.put("app_install_id", appInstallId)
                }
            }
            requestJsonObject.put("firebase_registration_id", firebaseToken)
            if (userAgent != null) {
                requestJsonObject.put("user_agent", userAgent)
            }
            requestJsonObject.put("topics", JSONArray())
            requestJsonObject.put("version", buildVersion)
            if (externalUserId != null) {
                requestJsonObject.put("external_user_id", externalUserId)
            }
            requestJsonObject.put("notifications_enabled", areNotificationsEnabled)
        } catch (e: JSONException) {
            Log.error(e)
            return
        }

        Log.info("Deregistering push notification topics for token '$firebaseToken'")
        requestHandler.deregisterToken(requestJsonObject)
    }

    private fun registerToken(
        firebaseToken: String, firebaseSenderId: String, appId: String,
        userAgent: String?, activeTopics: List<String>, buildVersion: String,
        requestHandler: NotificationRequestHandler, externalUserId: String?,
        areNotificationsEnabled: Boolean,
    ) {
        val activeTopicsJsonArray = JSONArray(activeTopics)
        val requestJsonObject = JSONObject()

        try {
            requestJsonObject.put("app_id", appId)
            AppInstallIdentifier.provider?.let { installIdentifier: AppInstallIdentifier ->
                installIdentifier.id?.let { appInstallId: String ->
                    requestJsonObject.put("app_install_id", appInstallId)
                }
            }
            requestJsonObject.put("firebase_registration_id", firebaseToken)
            requestJsonObject.put("firebase_sender_id", firebaseSenderId)

            if (userAgent != null) {
                requestJsonObject.put("user_agent", userAgent)
            }
            requestJsonObject.put("topics", activeTopicsJsonArray)
            requestJsonObject.put("version", buildVersion)
            if (externalUserId != null) {
                requestJsonObject.put("external_user_id", externalUserId)
            }
            requestJsonObject.put("notifications_enabled", areNotificationsEnabled)
        } catch (e: JSONException) {
            Log.error(e)
            return
        }

        Log.info("Registering push notification topics '$activeTopics' for token '$firebaseToken'")
        requestHandler.registerToken(requestJsonObject)
    }

    private fun sendInitialStatusIfNotSent() {
        // Runs once; with no current token nothing is sent but the flag is still set, so a token
        // arriving later is reported by the change check instead.
        if (!initialStatusSentToAnalytics) {
            currentToken?.let { token: String ->
                try {
                    // Failures are caught and logged so the analytics call does not stop the
                    // registration steps that follow.
                    sendNotificationsSubscriptionStatus(token, currentActiveTopics.toTypedArray())
                } catch (e: Exception) {
                    Log.error("Error sending notification subscription status: ${e.message}")
                }
            }

            initialStatusSentToAnalytics = true
        }
    }

    fun updateRegistrationIfNeeded() {
        // The initial status goes out before the config check, so it is sent even when no
        // configuration exists.
        sendInitialStatusIfNotSent()

        val savedToken: String? = preferences.getString(RichiePushFirebaseMessagingService.TOKEN_KEY, null)
        val tokenPendingForDeregister: String? =
            preferences.getString(RichiePushFirebaseMessagingService.PENDING_FOR_DEREGISTER_TOKEN_KEY, null)
        val config: PushNotificationsConfiguration? = pushNotificationConfigProvider.getPushNotificationConfig()

        // Without a configuration nothing is registered or deregistered, and the pending token
        // stays stored for a later run.
        if (config == null) {
            return
        }

        val tokenRegistrationPerformer: NotificationRequestHandler = NotificationRequestHandler
        val firebaseSenderId: String = context.getString(R.string.gcm_defaultSenderId)
        val activeTopics: List<String> = currentActiveTopicsFromConfig(config)
        val appId: String = config.appId
        val userAgent: String = UserAgent.getUserAgent(context)
        val buildVersion: String? = Librarian.getBuildVersion(context)

        // We try to send the analytics first (if the token or the config has changed)
        val configIsSame: Boolean = currentActiveTopics == activeTopics
        val tokenIsSame: Boolean = currentToken == savedToken
        // Example: remembered topics [a], new [a, b], same token: configIsSame is false, analytics
        // gets [a, b] and both remembered values are updated. With no saved token nothing is sent
        // and the remembered values stay, so the change is seen again once a token exists.
        val changeCausedAnalyticsEvent: Boolean = !configIsSame || !tokenIsSame
        if (savedToken != null && changeCausedAnalyticsEvent) {
            sendNotificationsSubscriptionStatus(savedToken, activeTopics.toTypedArray())
            currentToken = savedToken
            currentActiveTopics = activeTopics
        }

        // After analytics, we try to handle the registration, which also depends on the OS version,
        // app version, saved sender id and external user id.
        val osVersion: Int = preferences.getInt("os_version", 0)
        val appVersion: String? = preferences.getString("app_version", null)
        val firebaseSenderIdSaved: String? = preferences.getString("firebase_sender_id", null)
        val packageInfo: PackageInfo = AndroidVersionUtils.packageInfo(context)
        val currentAppVersion: String? = packageInfo.versionName
        val currentOsVersion: Int = Build.VERSION.SDK_INT

        val osVersionChanged: Boolean = currentOsVersion != osVersion
        val appVersionChanged: Boolean = currentAppVersion != appVersion
        // Counts as changed only when no sender id was ever saved; a different saved value is not
        // compared.
        val firebaseSenderIdChanged: Boolean = firebaseSenderIdSaved == null
        val externalUserIdChanged: Boolean = currentExternalUserId != userProfile!!.getExternalUserId()

        // Every trigger needs a saved token; e.g. after an app update with a token present, the
        // app version differs and a full register request is sent with the current topics.
        val shouldRegisterToken: Boolean = savedToken != null && (changeCausedAnalyticsEvent || osVersionChanged || appVersionChanged || firebaseSenderIdChanged || externalUserIdChanged)

        // Updated whether or not a request follows, so the next run compares against this value.
        currentExternalUserId = userProfile!!.getExternalUserId()

        if (shouldRegisterToken) {
            registerToken(savedToken!!, firebaseSenderId, appId, userAgent, activeTopics, buildVersion!!, tokenRegistrationPerformer,
                userProfile!!.getExternalUserId(), AndroidVersionUtils.areNotificationsEnabled(context))
            // Saved only on runs that send a register request, so later runs compare against the
            // last registered versions.
            preferences.edit().let {
                it.putInt("os_version", currentOsVersion)
                it.putString("app_version", currentAppVersion)
                it.putString("firebase_sender_id", firebaseSenderId)
                it.apply()
            }
        }

        // Deregister the token that was replaced by a new one.
        if (tokenPendingForDeregister != null) {
            deregisterToken(tokenPendingForDeregister, appId, userAgent, buildVersion!!, tokenRegistrationPerformer, userProfile!!.getExternalUserId(), AndroidVersionUtils.areNotificationsEnabled(context))
            // Removing the key after the call means a replaced token is deregistered at most once.
            preferences.edit().remove(RichiePushFirebaseMessagingService.PENDING_FOR_DEREGISTER_TOKEN_KEY).apply()
        }
    }
}
