package fi.selbenix.common.utils

import fi.selbenix.common.Log

/** Where error reports and breadcrumbs go, for example a crash reporting service. */
interface ErrorReporting {
    fun sendErrorReport(error: Throwable)

    fun sendErrorReport(error: Throwable, customContextKey: String?, customContextValue: Any?)

    fun sendErrorReport(message: String)

    fun sendErrorReport(message: String, customContextKey: String?, customContextValue: Any?)

    fun addBreadcrumb(message: String)
}

/**
 * The app-wide error reporter: hands reports on to the configured [ErrorReporting], and only logs
 * them until one is configured.
 */
object RichieErrorReporting : ErrorReporting {
    /**
     * Null until configure is called; every report falls back to the log meanwhile.
     */
    private var reporter: ErrorReporting? = null

    fun configure(reporter: ErrorReporting) {
        // A later call replaces the earlier reporter.
        this.reporter = reporter
    }

    override fun sendErrorReport(error: Throwable) {
        // The elvis branch runs only when no reporter is set, since a call on a reporter yields
        // Unit, never null.
        reporter?.sendErrorReport(error) ?: Log.error(error)
    }

    override fun sendErrorReport(error: Throwable, customContextKey: String?, customContextValue: Any?) {
        reporter?.sendErrorReport(error, customContextKey, customContextValue) ?: Log.error(error)
    }

    override fun sendErrorReport(message: String) {
        reporter?.sendErrorReport(message) ?: Log.error(message)
    }

    override fun sendErrorReport(message: String, customContextKey: String?, customContextValue: Any?) {
        // The fallback folds the context pair into the log line, e.g. "Sync failed (feed: 3)".
        reporter?.sendErrorReport(message, customContextKey, customContextValue) ?: Log.error("$message ($customContextKey: $customContextValue)")
    }

    override fun addBreadcrumb(message: String) {
        // Breadcrumbs fall back to debug logging, while reports log as errors.
        reporter?.addBreadcrumb(message) ?: Log.debug(message)
    }
}
