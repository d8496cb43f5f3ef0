/*
 * When invoked, hands the entitlement analytics map, as given, to LibraryAnalytics as external
 * attributes.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.event.LibraryAnalytics

internal object EntitlementsAnalyticsListener : (Map<String, Any>) -> Unit {
    override fun invoke(analyticsData: Map<String, Any>) {
        LibraryAnalytics.addExternalAttributes(analyticsData)
    }
}
