/*
 * Supplies BlueConicAnalyticsEventLogger's class to HasBlueConicAnalyticsCheck, where
 * NoClassDefFoundError means the logger is absent.
 */
package fi.selbenix.maggio.library

import fi.selbenix.blueconicanalytics.BlueConicAnalyticsEventLogger

internal object BlueConicAnalyticsEventLoggerClass : () -> Class<*> {
    override fun invoke(): Class<*> = BlueConicAnalyticsEventLogger::class.java
}
