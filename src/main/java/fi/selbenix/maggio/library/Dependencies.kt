package fi.selbenix.maggio.library

import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.unsafeCast

object Dependencies {

    /**
     * Checks for an optional dependency, so that existing SDKs can be configured at runtime
     * without the dependency having to exist for compiling.
     *
     * @param function returns the class under question; throws NoClassDefFoundError if it is missing.
     * @return true if the class exists.
     */
    fun classExists(function: () -> Class<*>): Boolean = try {
        // Touching the nested classes forces the class to resolve, so a missing optional module
        // fails here rather than later.
        function().classes
        true
    } catch (_: NoClassDefFoundError) {
        false
    }

    /**
     * Same probe as classExists, but hands back the class itself so callers can instantiate
     * providers that are present.
     */
    private fun classIfExists(function: () -> Class<*>): Class<*>? = try {
        function()
    } catch (_: NoClassDefFoundError) {
        null
    }

    /**
     * Keeps only the ad providers whose modules are on the classpath, so an app with none of them
     * gets an empty list.
     */
    fun externalAdViewProviders(): Collection<Class<out AdViewProvider>> = listOf(
        classIfExists(GoogleAdViewProviderClass),
        classIfExists(AppnexusAdViewProviderClass),
        classIfExists(SmartadsAdViewProviderClass)
    ).mapNotNull { it?.unsafeCast<Class<out AdViewProvider>>() }

    /**
     * Each check runs once, on first read of its property, and the result is cached for the rest
     * of the process.
     */
    private val hasGoogleAdsDelegate = lazy(HasGoogleAdsCheck)
    private val hasBooksDelegate = lazy(HasBooksCheck)
    private val hasAppnexusDelegate = lazy(HasAppnexusCheck)
    private val hasSmartAdsDelegate = lazy(HasSmartAdsCheck)
    private val hasSourcepointDelegate = lazy(HasSourcepointCheck)
    private val hasParselyDelegate = lazy(HasParselyCheck)
    private val hasFirebaseAnalyticsDelegate = lazy(HasFirebaseAnalyticsCheck)
    private val hasBlueConicAnalyticsDelegate = lazy(HasBlueConicAnalyticsCheck)

    val hasGoogleAds: Boolean by hasGoogleAdsDelegate
    val hasBooks: Boolean by hasBooksDelegate
    val hasAppnexus: Boolean by hasAppnexusDelegate
    val hasSmartAds: Boolean by hasSmartAdsDelegate
    val hasSourcepoint: Boolean by hasSourcepointDelegate
    val hasParsely: Boolean by hasParselyDelegate
    val hasFirebaseAnalytics: Boolean by hasFirebaseAnalyticsDelegate
    val hasBlueConicAnalytics: Boolean by hasBlueConicAnalyticsDelegate
}
