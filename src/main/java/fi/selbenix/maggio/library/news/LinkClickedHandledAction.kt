/*
 * Runs once a link click has been offered for in-app handling: an unhandled link opens its URL
 * externally with the stored context.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.view.View

import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.maggio.library.standalone.R

class LinkClickedHandledAction(
        private val url: String,
        private val context: Context,
        private val view: View
) : Function1<Boolean, Unit> {

    override fun invoke(handled: Boolean) {
        if (!handled) {
            CommonIntentLauncher.openUrl(url, context)
        }
        // The indicator is hidden in both cases; a missing indicator view is skipped.
        view.findViewById<View>(R.id.loadContentFromLinkIndicator)?.apply {
            visibility = View.GONE
        }
    }
}
