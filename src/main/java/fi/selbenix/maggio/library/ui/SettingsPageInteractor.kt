/*
 * Handles the taps on the settings screen. Each public method passes one user action to a
 * collaborator: the news cache, the navigation coordinator, the universal link opener, the debug
 * info sender, the purchase restorer or the log-out interactor. Most of these calls are null-safe,
 * so a collaborator that is missing turns the tap into a no-op. Changing the storage location
 * shows a confirmation dialog first. If the user confirms, the companion's setStorageLocation
 * saves the choice, deletes the data directory of every storage option and restarts the app, in
 * that order.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Base64

import androidx.appcompat.app.AlertDialog

import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.maggio.library.AppUtils
import fi.selbenix.maggio.library.DataStorage
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.operations.IapRestorer
import fi.selbenix.maggio.library.billing.operations.IapRestorerHolder
import fi.selbenix.maggio.library.event.onSettingsExternalLinkTapped
import fi.selbenix.maggio.library.news.SelectionItemAction
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.DebugInfoSender
import fi.selbenix.maggio.library.util.IUniversalLinkOpener
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder

class SettingsPageInteractor(private val activity: Activity, private val settingsNewsCache: SettingsNewsCache?) {

    /**
     * The getter reads Provider on every access, so a coordinator registered after construction is
     * still used.
     */
    private val navigationCoordinator: NavigationCoordinator?
        get() = Provider.navigationCoordinator.value

    private val universalLinkOpener: IUniversalLinkOpener?
        get() = Provider.universalLinkOpener.value

    private val logOutInteractor = LogOutInteractor()

    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private val debugInfoSender: DebugInfoSender = DebugInfoSender(activity)
    /**
     * Unlike the two getters above, this is read once at construction, so a restorer registered
     * later is not seen here.
     */
    private val iapRestorer: IapRestorer? = IapRestorerHolder.iapRestorer

    fun startOfflineNewsDownload() {
        settingsNewsCache?.cache()
    }

    fun cancelNewsDownload() {
        settingsNewsCache?.cancel()
    }

    fun deleteNewsCache() {
        settingsNewsCache?.delete()
    }

    fun openAsset(asset: String) {
        navigationCoordinator?.showViewFromAsset(asset)
    }

    fun openExternalUrl(url: String, context: Context) {
        // The universal link opener is tried first. If there is no opener (null result) or it
        // reports NOT_HANDLED, the URL goes to a plain intent instead. The analytics event is sent
        // in both cases.
        val action = universalLinkOpener?.tryToOpenUniversalLink(url, NavigationSource.UniversalLink, null) { }
        if (action == null || action == SelectionItemAction.NOT_HANDLED) {
            CommonIntentLauncher.openUrl(url, context)
        }

        onSettingsExternalLinkTapped(url)
    }

    fun setStorageLocation(userProfile: UserProfile, storageLocation: StorageOption, cancelCallback: () -> Unit) {
        // Picking the location that is already active shows no dialog and never calls
        // cancelCallback.
        if (storageLocation == userProfile.storageLocation) {
            return
        }

        val alertDialogBuilder = AlertDialog.Builder(activity)
        alertDialogBuilder.setTitle(localeContext.getString(R.string.ui_data_storage_alert_title))
        alertDialogBuilder.setMessage(localeContext.getString(R.string.ui_data_storage_alert_message))

        alertDialogBuilder.setPositiveButton(localeContext.getString(R.string.ui_data_storage_alert_positive)) { _, _ ->
            setStorageLocation(
                userProfile = userProfile,
                storageLocation = storageLocation,
                activity = activity,
            )
        }

        alertDialogBuilder.setNegativeButton(
            localeContext.getString(R.string.ui_data_storage_alert_negative),
        ) { _, _ -> cancelCallback() }

        // Dismissing the dialog with back or by tapping outside counts as declining, so
        // cancelCallback runs on both ways of saying no.
        alertDialogBuilder.setOnCancelListener { cancelCallback() }

        // If showing the dialog fails, the error is only logged and neither callback runs.
        try {
            alertDialogBuilder.create().show()
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    fun doSendDebugInfo() {
        debugInfoSender.sendDebugInfo()
    }

    fun doRestorePurchases() {
        iapRestorer?.restorePurchases()
    }

    fun doDeleteAccount(userProfile: UserProfile, urlTemplate: String) {
        // Without a user name, nothing is opened.
        val userId = userProfile.userName ?: return
        // The user name is passed to the template as URL-safe Base64
        val query = Base64.encode(userId.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        // Every "{base64}" in the template is replaced. For example, the user "ab" encodes to
        // "YWI=", so "...?u={base64}" becomes "...?u=YWI=". URL_SAFE uses '-' and '_' in place of
        // '+' and '/', padding is kept, and NO_WRAP prevents line breaks.
        CommonIntentLauncher.openUrl(urlTemplate.replace("{base64}", String(query)), activity)
    }

    fun doShowPrivacyPolicy() {
        navigationCoordinator?.showPrivacyPolicyFragment()
        SettingsPageAnalyticsHelper.onPrivacyPolicyConsentButtonTapped()
    }

    fun doShowPushNotificationSettings() {
        navigationCoordinator?.showPushNotificationSettingsUI()
    }

    fun register() {
        navigationCoordinator?.showModalRegisterUserView(emptyMap())
    }

    fun doSignIn() {
        SettingsPageAnalyticsHelper.onUserTouchedLoginButton()
        navigationCoordinator?.showModalSignInView(emptyMap())
    }

    fun doSignOut() {
        SettingsPageAnalyticsHelper.onUserTouchedLogoutButton()
        logOutInteractor.logOut(true)
    }

    fun openLegalInformationActivity() {
        val intent = Intent(activity, LegalInformationActivity::class.java)
        activity.startActivity(intent)
    }

    companion object {
        /**
         * Clears the profile's ETags, then deletes the storage directory of every StorageOption,
         * not only the one being left. A null directory is skipped.
         */
        private fun clearAndDeleteAppData(userProfile: UserProfile, activity: Activity) {
            userProfile.clearETags()

            StorageOption.entries.forEach { storageOption ->
                val parentFile = DataStorage.storageDir(activity, storageOption)
                parentFile?.let { Helpers.deleteDirectory(it) }
            }
        }

        /**
         * JvmStatic exposes this as a static method to Java callers.
         */
        @JvmStatic
        fun setStorageLocation(userProfile: UserProfile, storageLocation: StorageOption, activity: Activity) {
            // The new location is saved before the data is deleted and the app restarts, so the
            // restarted app starts from the new location with empty storage.
            userProfile.storageLocation = storageLocation
            clearAndDeleteAppData(userProfile, activity)
            AppUtils.restartApp(activity)
        }
    }
}
