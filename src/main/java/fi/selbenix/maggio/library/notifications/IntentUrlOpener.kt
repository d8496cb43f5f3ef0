/*
 * Detects and opens URLs from two intent extras, external_browser_url and
 * unhandled-universal-link, passing the string to CommonIntentLauncher with the held context.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import android.content.Intent

import fi.selbenix.common.CommonIntentLauncher

/**
 * Opens URLs carried in intent extras in an external browser.
 */
internal class IntentUrlOpener(private val context: Context) {
    fun intentContainsExternalUrl(intent: Intent): Boolean {
        if (intent.extras?.containsKey("external_browser_url") == true) {
            return true
        }

        if (intent.extras?.containsKey("unhandled-universal-link") == true) {
            return true
        }

        return false
    }

    fun openExternalUrlFromIntent(intent: Intent) {
        // When both extras are set, external_browser_url wins; when neither holds a string,
        // nothing is opened.
        val urlString = intent.extras?.getString("external_browser_url")
            ?: intent.extras?.getString("unhandled-universal-link")
            ?: return

        CommonIntentLauncher.openUrlInExternalBrowser(urlString, context)
    }
}
