/*
 * Passes the given analytics context provider to UrlAnalyticsDecoratorHolder to configure the URL
 * analytics decorator, and holds no state of its own.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder
import fi.selbenix.common.interfaces.AnalyticsContextProvider

internal object UrlAnalyticsConfigurer : (AnalyticsContextProvider) -> Unit {
    override fun invoke(analyticsContextProvider: AnalyticsContextProvider) {
        UrlAnalyticsDecoratorHolder.configureUrlAnalyticsDecorator(analyticsContextProvider)
    }
}
