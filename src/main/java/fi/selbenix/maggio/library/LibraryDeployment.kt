package fi.selbenix.maggio.library

import android.content.Context
import fi.selbenix.common.RAssert
import fi.selbenix.maggio.library.standalone.R

/**
 * Settings that differ per deployment of the app, read from its resources.
 */
object LibraryDeployment {
    /** The Sentry DSN; an empty one leaves crash reporting off. */
    @JvmStatic
    fun getSentryId(context: Context): String = context.getString(R.string.m_sentry_dsn)

    /** A deployed app logs a failed assertion and goes on; it throws only where a test turns hard assertions on. */
    @JvmStatic
    fun setAssertDebugMode() {
        // Assigns false, so this call turns hard assertions off even if a test enabled them
        // earlier.
        RAssert.hardAssertionsEnabled = false
    }
}
