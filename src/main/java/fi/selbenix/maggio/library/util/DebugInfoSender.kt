/*
 * Opens an email app with a prefilled message whose body is the debug info text from the provider
 * in AppDebugInfoProviderHolder. Nothing is sent or shown when no provider is set or when it
 * returns null.
 */
package fi.selbenix.maggio.library.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import fi.selbenix.maggio.library.model.AppDebugInfoProviderHolder

class DebugInfoSender(private val context: Context) {
    fun sendDebugInfo() {
        AppDebugInfoProviderHolder.appDebugInfoProvider?.appInfo()?.let { appInfo ->
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.setDataAndType(Uri.parse("mailto:support@vendor.example"), "message/rfc822")
            intent.putExtra(Intent.EXTRA_EMAIL, "support@vendor.example")
            intent.putExtra(Intent.EXTRA_SUBJECT, "Send debug info to developer")
            intent.putExtra(Intent.EXTRA_TEXT, appInfo)
            // NEW_TASK is needed because the stored context may not be an Activity, and starting
            // an activity from a non-Activity context without it throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            context.startActivity(intent)
        }
    }
}
