/*
 * Builds the list of analytics event loggers for the library. createLoggers first creates an HTTP
 * logger and hands it to the caller's callback. It then appends loggers whose class names come
 * from two string-array resources, default first and then additional, and finally loggers named in
 * the runtime configuration's external section. Every logger gets onCreate(context) and the same
 * global attributes, which are parsed from the "global_attributes" JSON string in legacy
 * preferences. A resource or external logger that fails to build is logged and skipped, so the
 * rest still load; createActivityLoggersCreator reads the same attributes and hands them to
 * ActivityLoggersCreator.
 */
@file:JvmName("LibraryEventLoggersCreator")

package fi.selbenix.maggio.library.event

import android.content.Context

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.playservices.AppSetInfo
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.firebaseanalytics.FirebaseAnalyticsEventLogger
import fi.selbenix.maggio.library.Dependencies
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.parsely.ParselyEventLogger

import org.json.JSONObject

/**
 * Loggers listed in the additional-loggers resource array; createLoggers adds them after the
 * default ones, so they come later in the list.
 */
private fun addAdditionalLoggers(
    context: Context,
    loggersList: MutableList<LibraryEventLogger>,
    extraGlobalAttributes: JSONObject?
) {
    addLoggers(context, loggersList, R.array.m_config_additional_event_loggers, extraGlobalAttributes)
}

private fun addDefaultLoggers(
    context: Context,
    loggersList: MutableList<LibraryEventLogger>,
    extraGlobalAttributes: JSONObject?
) {
    addLoggers(context, loggersList, R.array.m_config_default_event_loggers, extraGlobalAttributes)
}

/**
 * Returns without adding anything when the configuration or its external section is null. Keys
 * other than "parsely" and "firebase" are ignored, and a known key adds its logger only when
 * Dependencies reports that library present.
 */
private fun addExternalLoggers(
    context: Context,
    loggersList: MutableList<LibraryEventLogger>,
    extraGlobalAttributes: JSONObject?,
    runtimeConfiguration: HttpAnalyticsConfiguration?,
    privacyPolicyConsentProvider: () -> PrivacyPolicyConsentInterface?
) {
    if (runtimeConfiguration == null) {
        return
    }
    val analyticsConfig = runtimeConfiguration.external ?: return

    for (key in analyticsConfig.keys) {
        when (key) {
            "parsely" -> {
                try {
                    if (Dependencies.hasParsely) {
                        val parsely = ParselyEventLogger.create(context, runtimeConfiguration)
                        // Parsely creation can return null, in which case that logger is simply
                        // left out.
                        if (parsely == null) {
                            Log.error("ParselyEventLogger.create couldn't create an instance")
                        } else {
                            parsely.onCreate(context)
                            parsely.setGlobalAttributes(extraGlobalAttributes)
                            loggersList.add(parsely)
                        }
                    }
                } catch (exception: Exception) {
                    Log.error("Unable to create ParselyEventLogger: " + exception.localizedMessage)
                }
            }

            "firebase" -> {
                try {
                    if (Dependencies.hasFirebaseAnalytics) {
                        // The consent provider is invoked once here, so this logger receives the
                        // consent value as it stands at creation time, not the provider itself.
                        val firebaseEventLogger = FirebaseAnalyticsEventLogger.create(
                            context,
                            runtimeConfiguration,
                            privacyPolicyConsentProvider.invoke()
                        )
                        firebaseEventLogger.onCreate(context)
                        firebaseEventLogger.setGlobalAttributes(extraGlobalAttributes)
                        loggersList.add(firebaseEventLogger)
                    }
                } catch (exception: Exception) {
                    Log.error("Unable to create ParselyEventLogger: " + exception.localizedMessage)
                }
            }
        }
    }
}

/**
 * Each array entry is a fully qualified class name loaded by reflection. A name that fails, for
 * example because the class is missing or has no usable no-argument constructor, is logged and the
 * loop moves on to the next entry. An empty array adds nothing.
 */
private fun addLoggers(
    context: Context,
    loggersList: MutableList<LibraryEventLogger>,
    resourceId: Int,
    extraGlobalAttributes: JSONObject?
) {
    val activityLoggersClassNamesArray = context.resources.getStringArray(resourceId)

    for (loggerClassName in activityLoggersClassNamesArray) {
        try {
            val cls = Class.forName(loggerClassName)
            val eventLogger =
                initializeEventLogger(context, cls, extraGlobalAttributes)

            if (eventLogger != null) {
                loggersList.add(eventLogger)
            }
        } catch (exception: Exception) {
            Log.error(exception)
        }
    }
}

private fun initializeEventLogger(
    context: Context,
    cls: Class<*>,
    extraGlobalAttributes: JSONObject?
): LibraryEventLogger? {
    // The class needs a no-argument constructor. A class that is not a LibraryEventLogger is still
    // instantiated, but the result is null and it is not added.
    val eventLogger = cls.getDeclaredConstructor().newInstance() as? LibraryEventLogger ?: return null
    eventLogger.onCreate(context)
    eventLogger.setGlobalAttributes(extraGlobalAttributes)
    return eventLogger
}

/**
 * Reads the global attributes now, so later changes to the preference are not seen by the returned
 * creator.
 */
fun createActivityLoggersCreator(
    context: Context,
    runtimeConfiguration: HttpAnalyticsConfiguration?,
    privacyPolicyConsentProvider: () -> PrivacyPolicyConsentInterface?
): ActivityLoggersCreator {
    val extraGlobalAttributes = getExtraGlobalAttributes(context)
    return ActivityLoggersCreator(
        extraGlobalAttributes,
        runtimeConfiguration, privacyPolicyConsentProvider
    )
}

private fun createHttpEventLogger(
    context: Context,
    appSetInfo: AppSetInfo?,
    extraGlobalAttributes: JSONObject?,
    runtimeConfiguration: HttpAnalyticsConfiguration?,
    urlDownloadQueue: IUrlDownloadQueue,
    userAgent: String?,
    privacyPolicyConsentProvider: () -> PrivacyPolicyConsentInterface?
): HttpEventLogger {
    // Falls back to "unknown" when no push token has been stored.
    val pushInstanceToken =
        AndroidVersionUtils.legacyPreferences(context).getString("push_instance_token", "unknown")

    val httpEventLogger = HttpEventLogger(
        runtimeConfiguration,
        appSetInfo?.identifier,
        urlDownloadQueue,
        userAgent,
        { privacyPolicyConsentProvider() },
        pushInstanceToken
    )
    httpEventLogger.onCreate(context)
    httpEventLogger.setGlobalAttributes(extraGlobalAttributes)
    return httpEventLogger
}

/**
 * The HTTP logger is always first in the list and is also returned on its own as the second
 * element of the pair. The callback runs before any other logger is created, and a failure while
 * building the HTTP logger is not caught here.
 */
fun createLoggers(
    context: Context,
    appSetInfo: AppSetInfo?,
    runtimeConfiguration: HttpAnalyticsConfiguration?,
    urlDownloadQueue: IUrlDownloadQueue,
    userAgent: String,
    privacyPolicyConsentProvider: () -> PrivacyPolicyConsentInterface?,
    analyticsContextProviderCallback: (HttpEventLogger) -> Unit
): Pair<ArrayList<LibraryEventLogger>, HttpEventLogger> {
    val loggersList = ArrayList<LibraryEventLogger>()

    val extraGlobalAttributes = getExtraGlobalAttributes(context)
    val httpEventLogger = createHttpEventLogger(
        context,
        appSetInfo,
        extraGlobalAttributes,
        runtimeConfiguration,
        urlDownloadQueue,
        userAgent,
        privacyPolicyConsentProvider
    )
    loggersList.add(httpEventLogger)
    analyticsContextProviderCallback(httpEventLogger)

    addDefaultLoggers(context, loggersList, extraGlobalAttributes)
    addAdditionalLoggers(context, loggersList, extraGlobalAttributes)
    addExternalLoggers(
        context, loggersList, extraGlobalAttributes, runtimeConfiguration,
        privacyPolicyConsentProvider
    )

    return Pair(loggersList, httpEventLogger)
}

/**
 * Returns null when the preference is absent or is not a valid JSON object; parse errors are
 * swallowed.
 */
private fun getExtraGlobalAttributes(context: Context): JSONObject? {
    return try {
        val globalAttributesPreference = AndroidVersionUtils.legacyPreferences(context)
            .getString("global_attributes", null)
            ?: return null
        JSONObject(globalAttributesPreference)
    } catch (exception: Exception) {
        null
    }
}
