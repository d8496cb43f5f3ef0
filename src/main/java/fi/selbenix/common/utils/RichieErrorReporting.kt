package fi.selbenix.common.utils

import fi.selbenix.common.Log

/**
 * Hands reports on to the configured [ErrorReporting]; before [configure] they are only logged.
 */
object RichieErrorReporting {
    @Volatile
    private var reporter: ErrorReporting? = null

    fun configure(errorReporting: ErrorReporting) {
        reporter = errorReporting
    }

    fun sendErrorReport(error: Throwable) {
        reporter?.sendErrorReport(error) ?: Log.error(error)
    }

    fun sendErrorReport(error: Throwable, customContextKey: String, customContextValue: Any) {
        reporter?.sendErrorReport(error, customContextKey, customContextValue) ?: Log.error(error)
    }

    fun sendErrorReport(message: String) {
        reporter?.sendErrorReport(message) ?: Log.error(message)
    }

    fun sendErrorReport(message: String, customContextKey: String, customContextValue: Any) {
        reporter?.sendErrorReport(message, customContextKey, customContextValue)
            ?: Log.error("$message ($customContextKey: $customContextValue)")
    }

    fun addBreadcrumb(message: String) {
        reporter?.addBreadcrumb(message) ?: Log.debug(message)
    }
}
