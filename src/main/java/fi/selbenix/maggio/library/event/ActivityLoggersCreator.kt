/*
 * Builds the analytics loggers that belong to one activity, using the HTTP analytics
 * configuration. The class holds optional extra global attributes, an optional configuration and a
 * consent provider function. createExternalLoggers walks the keys of the configuration's external
 * section and acts only on "blueconic", and only when that dependency is present. For that key it
 * creates a logger, starts it and gives it the attributes. Failures are logged and skipped, so the
 * list returned may be empty.
 */
package fi.selbenix.maggio.library.event

import android.app.Activity
import fi.selbenix.blueconicanalytics.BlueConicAnalyticsEventLogger
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.Dependencies
import org.json.JSONObject

class ActivityLoggersCreator(
    val extraGlobalAttributes: JSONObject?,
    val httpAnalyticsConfiguration: HttpAnalyticsConfiguration?,
    val privacyPolicyConsentProvider: () -> PrivacyPolicyConsentInterface?
) {

    fun createExternalLoggers(activity: Activity): List<LibraryEventLogger> {

        // A missing configuration or a missing external section gives an empty list, never null.
        val config = httpAnalyticsConfiguration ?: return emptyList()
        val external = config.external ?: return emptyList()

        val loggers: MutableList<LibraryEventLogger> = mutableListOf()

        // Keys other than "blueconic" are ignored.
        for (key in external.keys) {
            when (key) {
                "blueconic" -> {
                    try {
                        if (Dependencies.hasBlueConicAnalytics) {
                            // The consent provider is called here, once for each BlueConic logger
                            // built, and its result may be null.
                            val consentProvider = privacyPolicyConsentProvider()
                            val blueConicLogger = BlueConicAnalyticsEventLogger.create(activity, config, consentProvider)
                            blueConicLogger.onCreate(activity)
                            blueConicLogger.setGlobalAttributes(extraGlobalAttributes)
                            loggers.add(blueConicLogger)
                        }
                    } catch (e: Exception) {
                        Log.error("Unable to create BlueConicAnalyticsEventLogger: ${e.localizedMessage}")
                    }
                }
            }
        }

        return loggers
    }
}
