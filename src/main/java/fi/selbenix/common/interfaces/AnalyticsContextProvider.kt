/*
 * Supplies key-value context for analytics; values may be null.
 */
package fi.selbenix.common.interfaces

interface AnalyticsContextProvider {
    fun analyticsContext(): Map<String, Any?>
}
