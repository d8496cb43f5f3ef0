/*
 * Hands a tab id carried in an intent's extras to the callback given at construction.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Intent

internal class IntentTabOpener(private val callback: (String) -> Unit) {
    fun checkTabIdFromIntent(intent: Intent): Boolean = intent.extras?.containsKey(KEY_TAB_ID) ?: false

    fun openTabFromIntent(intent: Intent) {
        // Without extras or a string under the key, no tab is opened.
        val tabId = intent.extras?.getString(KEY_TAB_ID) ?: return
        callback(tabId)
    }

    private companion object {
        const val KEY_TAB_ID = "tab-id"
    }
}
