/*
 * Shows a toast only while ApplicationLifecycle reports the app as not in the background. A
 * message posted while the app is in the background is dropped, not queued.
 */
package fi.selbenix.maggio.library.util

import android.content.Context
import android.widget.Toast
import fi.selbenix.common.ApplicationLifecycle

class ForegroundToastPoster(private val context: Context, private val applicationLifecycle: ApplicationLifecycle) {
    fun post(text: String, duration: Int) {
        if (!applicationLifecycle.appInBackground) {
            Toast.makeText(context, text, duration).show()
        }
    }
}
