/*
 * Opens a URL in a Custom Tab styled with the app's toolbar colours, and falls back to
 * CommonIntentLauncher.openUrl if launching throws.
 */
package fi.selbenix.common.ui

import android.app.Activity
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.R
import java.net.URL

object CustomTabLauncher {
	fun openWebView(activity: Activity, url: URL) {
		val builder = CustomTabsIntent.Builder()
		// Setting the top 8 bits to 0xff makes the toolbar colour fully opaque, whatever alpha the
		// resource has.
		val color = activity.resources.getColor(R.color.richieCommonCustomTabToolbarColor) or (0xff shl 24)
		builder.setToolbarColor(color)
		builder.setSecondaryToolbarColor(activity.resources.getColor(R.color.richieCommonCustomTabSecondaryToolbarColor))
		builder.setShowTitle(true)
		val customTabsIntent = builder.build()
		val uri = Uri.parse(url.toString())
		try {
			customTabsIntent.launchUrl(activity, uri)
		} catch (exception: Exception) {
			CommonIntentLauncher.openUrl(url.toString(), activity)
		}
	}
}
