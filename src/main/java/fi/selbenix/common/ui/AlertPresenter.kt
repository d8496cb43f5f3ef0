/*
 * Shows a list of app-config alerts as dialogs, one at a time, and uses shared preferences to
 * decide whether each alert is due. presentAlerts handles the head of the list and gives
 * presentAlert a callback that recurses on the rest. The next alert is therefore considered only
 * after the previous dialog is answered or cancelled, or after the alert is skipped. Last display
 * times are stored per identifier.
 */
package fi.selbenix.common.ui

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.appconfig.AlertDescription
import fi.selbenix.common.utils.AndroidVersionUtils
import java.util.Date
import kotlin.system.exitProcess

object AlertPresenter {
	private const val LAST_ALERT_IDENTIFIER_KEY = "lastAlertIdentifierKey"
	private const val nagbarInvalidateSeconds = 300

	private fun presentAlert(context: Context, preferences: SharedPreferences, alert: AlertDescription, onDone: () -> Unit) {
		val packageInfo = AndroidVersionUtils.packageInfo(context)
		// The alert identifier has been handled, we don't need to do further checks.
		if (preferences.getString(LAST_ALERT_IDENTIFIER_KEY, null) == alert.identifier) {
			onDone()
			return
		}

		val versionCode = packageInfo.versionCode
		val maxVersion = alert.maxVersion

		val lastDisplayDateKey = "lastshown ${alert.identifier}"
		val lastDisplayDate = preferences.getLong(lastDisplayDateKey, 0)
		val now = Date().time
		// ALWAYS alerts repeat once more than 300 seconds have passed since the last display. For
		// example, one shown at 1000 ms is due again only when now exceeds 301000 ms.
		val displayNagging = alert.nagType == AlertDescription.NagType.ALWAYS && now - lastDisplayDate > nagbarInvalidateSeconds * 1000L
		// A ONCE alert shows while no display date is stored for it.
		val displayOnce = alert.nagType == AlertDescription.NagType.ONCE && lastDisplayDate == 0L
		val displayQuit = alert.nagType == AlertDescription.NagType.ALWAYS_QUIT
		// Any alert also shows if its modification time is later than its stored display time.
		// With no modified time the comparison is against 0, so it fails.
		val displayUpdated = (alert.modified?.time ?: 0L) > lastDisplayDate

		if (maxVersion != null && versionCode > maxVersion) {
			// Alert can't be displayed for this version
			onDone()
		} else if (displayNagging || displayOnce || displayQuit || displayUpdated) {
			showAlert(context, alert, onDone)
			// The display time is saved when the dialog is shown, not when it is dismissed.
			preferences.edit().putLong(lastDisplayDateKey, now).apply()
		} else {
			onDone()
		}
	}

	fun presentAlerts(context: Context, alerts: List<AlertDescription>, preferenceName: String? = null) {
		val currentAlert = alerts.firstOrNull() ?: return

		val preferences = preferenceName?.let { context.getSharedPreferences(it, Context.MODE_PRIVATE) } ?: AndroidVersionUtils.legacyPreferences(context)
		presentAlert(context, preferences, currentAlert) {
			presentAlerts(context, alerts.drop(1), preferenceName)
		}
	}

	private fun showAlert(context: Context, alert: AlertDescription, onDone: (() -> Unit)?) {
		val builder = AlertDialog.Builder(context)
		builder.setTitle(alert.title)
		builder.setItems(alert.buttons.map { it.title }.toTypedArray()) { _, index ->
			alert.buttons[index].actionUrl?.also {
				CommonIntentLauncher.openUrl(it.toString(), context)
			}

			// Picking any button of an ALWAYS_QUIT alert ends the process, so later alerts in the
			// list are never reached.
			if (alert.nagType == AlertDescription.NagType.ALWAYS_QUIT) {
				exitProcess(0)
			} else {
				onDone?.invoke()
			}
		}
		builder.setOnCancelListener {
			if (alert.nagType == AlertDescription.NagType.ALWAYS_QUIT) {
				exitProcess(0)
			} else {
				onDone?.invoke()
			}
		}
		builder.create().show()
	}
}
