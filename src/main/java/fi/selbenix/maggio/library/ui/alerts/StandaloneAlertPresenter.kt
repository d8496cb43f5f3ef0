/*
 * Shows start-up alerts taken from a user profile's app configuration, in a coroutine on the main
 * scope. showAppConfigAlertIfNeeded runs the OAuth2 migration check first. For a
 * legacy-authenticated profile with an old-authentication alert configured, it logs out and
 * suspends until that dialog closes or fails to show. Only then is the general alert configuration
 * handed to AlertPresenter. A profile without app config shows nothing.
 */
package fi.selbenix.maggio.library.ui.alerts

import android.app.AlertDialog
import android.content.Context
import android.util.TypedValue.COMPLEX_UNIT_PX
import android.widget.TextView
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.ui.AlertPresenter
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.model.OAuth2Config
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LogOutInteractor
import fi.selbenix.maggio.library.ui.NavigationCoordinator
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class StandaloneAlertPresenter(private val context: Context) {

    private val logOutInteractor = LogOutInteractor()

    /**
     * Read from Provider on each access, so a button tap uses the coordinator current at that
     * moment; when it is null the sign-in view is skipped.
     */
    private val navigationCoordinator: NavigationCoordinator?
        get() = Provider.navigationCoordinator.value

    private fun showAlertIfNeeded(profile: UserProfile) {
        val appConfig = profile.appConfig ?: return
        val alertConfig = appConfig.alertConfiguration

        context.let {
            AlertPresenter.presentAlerts(
                context = it,
                alerts = listOf(alertConfig),
                preferenceName = AndroidVersionUtils.preferencesName(it)
            )
        }
    }

    private suspend fun showOAuth2LoginMigrationAlertIfNeeded(profile: UserProfile) {
        val appConfig = profile.appConfig ?: return
        val alert = appConfig.oauth2Config?.oldAuthenticationAlert ?: return
        // Only legacy-authenticated profiles are logged out and shown this alert; all others fall
        // straight through to the general alert.
        if (profile.isLegacyAuthenticated) {
            logOutInteractor.logOut(false)
            showOldAuthAlert(alert)
        }
    }

    private suspend fun showOldAuthAlert(alert: OAuth2Config.OldAuthenticationAlert) {
        // Suspends until the dialog closes, which keeps the general alert from appearing on top of
        // this one.
        suspendCancellableCoroutine { continuation ->
            val builder = AlertDialog.Builder(context)

            // Custom title view with a larger font size
            val titleView = TextView(context)
            titleView.text = alert.title
            val padding = context.resources.getDimensionPixelSize(R.dimen.m_activity_horizontal_margin)
            titleView.setPadding(padding, padding, padding, padding)
            val fontSize = context.resources.getDimensionPixelSize(R.dimen.m_alert_font_size)
            titleView.setTextSize(COMPLEX_UNIT_PX, fontSize.toFloat())
            builder.setCustomTitle(titleView)

            builder.setMessage(alert.message)

            // Both buttons dismiss the dialog, so this listener resumes the coroutine whichever
            // one is tapped.
            builder.setOnDismissListener {
                continuation.resume(Unit)
            }

            // Each button is added only when its title is configured; the sign-in button also
            // opens the modal sign-in view with no extra parameters.
            alert.logInButtonTitle?.let { title ->
                builder.setPositiveButton(title) { _, _ ->
                    navigationCoordinator?.showModalSignInView(emptyMap())
                }
            }

            alert.closeButtonTitle?.let { title ->
                builder.setNegativeButton(title) { dialog, _ ->
                    dialog.dismiss()
                }
            }

            // If creating or showing the dialog throws, the error is logged and the coroutine
            // still resumes, so the caller is not left suspended and the general alert still runs.
            try {
                builder.create().show()
            } catch (e: Exception) {
                Log.error(e)
                continuation.resume(Unit)
            }
        }
    }

    fun showAppConfigAlertIfNeeded(userProfile: UserProfile) {
        Scopes.main.launchWithOuterScope {
            showOAuth2LoginMigrationAlertIfNeeded(userProfile)
            showAlertIfNeeded(userProfile)
        }
    }
}
