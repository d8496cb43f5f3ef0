package fi.selbenix.maggio.library

import android.app.Activity
import android.view.View

import androidx.core.content.res.ResourcesCompat

import com.google.android.gms.tasks.TaskExecutors
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.io.model.InAppUpdateConfig
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext

import java.util.Date
import java.util.concurrent.TimeUnit.MILLISECONDS

import kotlin.system.exitProcess

class InAppUpdater(
    private val activity: Activity,
    private val config: InAppUpdateConfig,
    private val snackbarView: View,
    private val localeContext: LocaleContext,
) {
    // Handles the request to download and install an update.
    private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity)
    private var isDestroyed = false
    /**
     * Date when a flexible update was last shown, used to limit how often updates are checked.
     */
    private var lastFlexibleUpdateShown: Date? = null

    fun monitorFlexibleUpdate() {
        /**
         * Called when there is a change in status when performing the flow to update an app.
         */
        fun onFlowStateChanged(state: InstallState) {
            // The snackbar is shown once the download finishes; the listener is removed on that
            // same status, so later events do not reach it.
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                showUpdateCompletedNotification()
            }
        }

        val listener = object : InstallStateUpdatedListener {
            override fun onStateUpdate(state: InstallState) {
                onFlowStateChanged(state)
                // Unregister the installer listener when the installation is finished, downloaded, failed or canceled.
                if (
                        state.installStatus() == InstallStatus.INSTALLED ||
                        state.installStatus() == InstallStatus.CANCELED ||
                        state.installStatus() == InstallStatus.FAILED ||
                        state.installStatus() == InstallStatus.DOWNLOADED
                    ) {
                    // Unregistering on DOWNLOADED means the INSTALLED status is never seen by this
                    // listener.
                    appUpdateManager.unregisterListener(this)
                }
            }
        }

        // Add a listener to receive status updates while the update is downloaded.
        appUpdateManager.registerListener(listener)
    }

    private fun showUpdateCompletedNotification() {
        // Callbacks can arrive after the activity is gone; returning here keeps the snackbar off a
        // view that no longer exists.
        if (this.isDestroyed) return
        val snackbar = Snackbar.make(
            snackbarView,
            localeContext.getString(R.string.ui_app_update_snackbar_title),
            Snackbar.LENGTH_INDEFINITE
        )
        // completeUpdate installs the downloaded update and restarts the app, so the snackbar
        // lasts until the user taps it.
        val listener = View.OnClickListener { appUpdateManager.completeUpdate() }
        val text = localeContext.getString(R.string.ui_app_update_snackbar_button)
        snackbar.setAction(text, listener)
        snackbar.setActionTextColor(ResourcesCompat.getColor(activity.resources, R.color.m_app_update_button_color, null))
        snackbar.show()
    }

    private fun startUpdate(info: AppUpdateInfo, options: AppUpdateOptions) {
        // Same guard as the snackbar: no update flow is started with an activity that has been
        // destroyed.
        if (this.isDestroyed) return
        if (options.appUpdateType() == AppUpdateType.FLEXIBLE) {
            // The time is stamped before the flow starts, so a flexible prompt that is declined or
            // fails still holds off checks for 20 hours.
            lastFlexibleUpdateShown = Date()
        }
        appUpdateManager.startUpdateFlow(
            info,
            activity,
            options
        ).addOnSuccessListener(TaskExecutors.MAIN_THREAD) { result ->
            if (options.appUpdateType() == AppUpdateType.IMMEDIATE && result == Activity.RESULT_CANCELED) {
                // Close the app when an immediate update is canceled.
                exitProcess(0)
            } else if (result != Activity.RESULT_OK) {
                // Any result other than OK lands here, including a cancelled flexible update.
                Log.warn { "Update failed with result: $result" }
            } else if (options.appUpdateType() == AppUpdateType.FLEXIBLE) {
                // Watch the progress of the flexible update.
                monitorFlexibleUpdate()
            }
        }
    }

    @Suppress("KotlinConstantConditions")
    private fun startUpdateIfAvailable(info: AppUpdateInfo) = when (info.updateAvailability()) {
        UpdateAvailability.UPDATE_NOT_AVAILABLE,
        UpdateAvailability.UNKNOWN -> {
            // Ignore these cases
        }

        // This branch always resumes with IMMEDIATE options, whatever type was first started.
        UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
            // In this case, there might be an immediate update in progress
            startUpdate(info, AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build())
        }

        UpdateAvailability.UPDATE_AVAILABLE -> {
            // A null staleness counts as 0 days, so with positive thresholds an update of unknown
            // age starts neither flow.
            val staleness = info.clientVersionStalenessDays() ?: 0
            val flexibleRequired = staleness >= config.flexibleUpdateThreshold
            // The immediate threshold is tested first below, so it wins whenever both thresholds
            // are met; with a threshold of 0, every available update is immediate.
            val immediateRequired = staleness >= config.immediateUpdateThreshold
            val updateOptions = when {
                immediateRequired -> {
                    // Check if the immediate update is allowed
                    when {
                        // When an immediate update is due but not allowed, a flexible one is tried
                        // instead; if neither is allowed, nothing starts.
                        info.isUpdateTypeAllowed(AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()) ->
                            AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
                        // Force flexible update if immediate not allowed
                        info.isUpdateTypeAllowed(AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE)) ->
                            AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE)
                        else -> null
                    }
                }
                flexibleRequired -> {
                    // Check if the flexible update is allowed
                    when {
                        info.isUpdateTypeAllowed(AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE)) ->
                            AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE)
                        else -> null
                    }
                }
                else -> {
                    null
                }
            }
            updateOptions?.let { startUpdate(info, it) }
        }

        else -> {
            Log.warn { "Unknown update availability: ${info.updateAvailability()}" }
        }
    }

    /*
    Requests the update info and starts an update when one is due.
     */
    fun checkForUpdates() {
        // Updates are only checked when a flexible update has not been shown in the last 20 hours
        lastFlexibleUpdateShown?.also { lastShownDate ->
            val hoursSinceLastShown = MILLISECONDS.toHours(Date().time - lastShownDate.time)
            // toHours truncates, so 19 hours 59 minutes counts as 19 and still skips the check;
            // from 20 whole hours on, the update info is requested again.
            if (hoursSinceLastShown < 20) {
                return
            }
        }

        // The 20-hour limit is tested before the enabled flag, and both return before any request
        // to the update manager is made.
        if (!config.isEnabled) {
            return
        }

        // The result arrives on the main thread, which startUpdateFlow and the snackbar both rely
        // on.
        appUpdateManager.appUpdateInfo.addOnSuccessListener(TaskExecutors.MAIN_THREAD) { info ->
            startUpdateIfAvailable(info)
        }
    }

    /**
     * Prevent the update to be triggered while the activity doesn't exist anymore.
     */
    fun onDestroy() {
        // The flag is never reset, so this instance stays inert after destroy; listeners already
        // registered still fire, but their actions return early.
        isDestroyed = true
    }
}
