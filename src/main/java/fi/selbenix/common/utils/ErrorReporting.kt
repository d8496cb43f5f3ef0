package fi.selbenix.common.utils

/**
 * Receives the error reports and breadcrumbs sent through [RichieErrorReporting].
 */
interface ErrorReporting {
    fun sendErrorReport(error: Throwable)

    fun sendErrorReport(error: Throwable, customContextKey: String, customContextValue: Any)

    fun sendErrorReport(message: String)

    fun sendErrorReport(message: String, customContextKey: String, customContextValue: Any)

    fun addBreadcrumb(message: String)
}
