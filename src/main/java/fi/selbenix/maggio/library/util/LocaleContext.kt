/*
 * Wraps a Context so that string and resource lookups resolve in a given locale, using a
 * configuration context built for that locale. With a null locale, the passed context is used
 * unchanged.
 */
package fi.selbenix.maggio.library.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import fi.selbenix.common.Log
import java.util.Locale

@SuppressLint("AppBundleLocaleChanges")
class LocaleContext(context: Context, locale: Locale?) {
    private val context: Context
    val locale: Locale

    val resources: Resources
        get() = context.resources

    init {
        if (locale != null) {
            val configuration = Configuration()
            configuration.setLocale(locale)
            this.context = context.createConfigurationContext(configuration)
            this.locale = locale
        } else {
            Log.debug("Operating system too old or no locale given, using Context that was used for configuration.")
            this.context = context
            // Locale.ROOT is only the reported value here. Lookups still resolve with whatever
            // locale the original context already has.
            this.locale = Locale.ROOT
        }
    }

    fun getString(resId: Int): String = context.getString(resId)

    fun getString(resId: Int, vararg formatArgs: Any?): String = context.getString(resId, *formatArgs)
}
