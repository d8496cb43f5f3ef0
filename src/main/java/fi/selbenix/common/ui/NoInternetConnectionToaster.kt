/*
 * Runs an action only when the network is reported available; otherwise it shows a long toast and
 * runs the fallback.
 */
package fi.selbenix.common.ui

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import fi.selbenix.common.R
import fi.selbenix.common.networking.NetworkStateProvider

fun runIfInternet(
	context: Context?,
	@StringRes messageRes: Int = R.string.ui_richie_no_internet_connection,
	run: () -> Unit,
	runElse: () -> Unit,
) {
	// Without a context, connectivity can't be checked, so the action runs anyway.
	if (context == null) {
		run()
	} else if (NetworkStateProvider.isInternetConnectionAvailable(context)) {
		run()
	} else {
		Toast.makeText(context, messageRes, Toast.LENGTH_LONG).show()
		runElse()
	}
}
