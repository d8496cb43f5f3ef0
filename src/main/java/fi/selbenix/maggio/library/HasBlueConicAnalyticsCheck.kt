/*
 * Reports whether BlueConicAnalyticsEventLogger resolves at runtime; Dependencies computes this
 * once, lazily.
 */
package fi.selbenix.maggio.library

internal object HasBlueConicAnalyticsCheck : () -> Boolean {
    override fun invoke(): Boolean = Dependencies.classExists(BlueConicAnalyticsEventLoggerClass)
}
