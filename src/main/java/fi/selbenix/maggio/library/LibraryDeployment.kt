package fi.selbenix.maggio.library

import android.content.Context
import fi.selbenix.maggio.library.standalone.R

/**
 * Settings that differ per deployment of the app, read from its resources.
 */
object LibraryDeployment {
    /** The Sentry DSN; an empty one leaves crash reporting off. */
    @JvmStatic
    fun getSentryId(context: Context): String = context.getString(R.string.m_sentry_dsn)
}
