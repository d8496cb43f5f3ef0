/*
 * Decides whether to show a review prompt and shows it as an alert dialog whose Yes button opens
 * the app's store page. opportunityToDisplayPrompt checks the cool-down first and then the launch
 * and issues-read rules, using data that the tracker keeps in SharedPreferences. The prompt time
 * is written back to the tracker only after the dialog has been shown. The companion holds a
 * settable shared instance.
 */
package fi.selbenix.maggio.library.reviews

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.model.AppDebugInfoProviderHolder
import java.util.Calendar

class ReviewPromptManager(
    private val config: ReviewPromptConfig,
    sharedPreferences: SharedPreferences,
) {
    /**
     * Keeps twice the launches the rule needs, e.g. times = 5 stores 10, while display() only
     * looks at the newest 5.
     */
    val tracker = ReviewPromptTracker(
        maxAppLaunchesToKeep = config.appLaunches.times * 2,
        sharedPreferences = sharedPreferences,
    )

    private fun showPrompt(context: Context) {
        val listener: DialogInterface.OnClickListener =
            DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        // If no app handles the market URI, the ActivityNotFoundException is
                        // logged and the dialog is still dismissed.
                        val uri: Uri = Uri.parse("market://details?id=${context.packageName}")
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        try {
                            ContextCompat.startActivity(context, intent, null)
                        } catch (e: ActivityNotFoundException) {
                            Log.error("Unable to open play store for review")
                        }
                        dialog.dismiss()
                    }
                    DialogInterface.BUTTON_NEGATIVE -> {
                        dialog.dismiss()
                    }
                }
            }

        val appName = AppDebugInfoProviderHolder.appDebugInfoProvider?.appName
        val textConfig = config.textConfig
        val builder = AlertDialog.Builder(context)
            .setTitle(textConfig.title.replace("{{appname}}", appName ?: ""))
            .setMessage(textConfig.message)
            .setPositiveButton(textConfig.yesText, listener)
            .setNegativeButton(textConfig.noText, listener)
        // The prompt date is stored only if show() succeeds, so a failed show does not start the
        // cool-down.
        try {
            builder.create().show()
            tracker.onPromptRequested()
        } catch (e: Exception) {
            Log.error("Error trying to show the review prompt")
        }
    }

    fun opportunityToDisplayPrompt(activity: Context) {
        val lastPromptDate = tracker.getLastPromptDate()
        if (lastPromptDate != null) {
            // Returns early if the last prompt is newer than now minus minimumDaysBetweenPrompts,
            // e.g. a prompt 10 days ago with a minimum of 30 days.
            val after =
                Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -config.minimumDaysBetweenPrompts) }
            if (lastPromptDate > after.time) {
                return
            }
        }

        fun display(): Boolean {
            // Takes the newest `times` launches. The rule passes when there are at least that many
            // and the oldest of them lies within periodDays, e.g. 5 launches all in the last 60
            // days.
            val appLaunches = tracker.getAppLaunches()
                .let { list ->
                    if (list.size <= config.appLaunches.times) list
                    else list.subList(list.size - config.appLaunches.times, list.size)
                }

            val firstDate = appLaunches.firstOrNull()
            if (firstDate != null) {
                val after =
                    Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -config.appLaunches.periodDays) }
                if (appLaunches.size >= config.appLaunches.times && firstDate >= after.time) {
                    return true
                }
            }

            // If the launch rule fails, the issues-read count alone can still trigger the prompt.
            val issuesRead = tracker.getIssuesRead()
            return issuesRead >= config.editionsIssuesRead
        }

        if (display()) {
            showPrompt(activity)
        }
    }

    companion object {
        var configuredInstance: ReviewPromptManager? = null
    }
}
