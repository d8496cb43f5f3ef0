package fi.selbenix.common.analytics

import com.samskivert.mustache.Mustache
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.tryCatch

/**
 * Fills the analytics context into URLs that the app opens: a URL may carry Mustache tags such
 * as {{user_id}}, rendered with the current context.
 */
object UrlAnalyticsDecoratorHolder {
    fun interface UrlAnalyticsDecorator {
        fun decorateUrl(url: String): String
    }

    /**
     * Null until configureUrlAnalyticsDecorator runs, so decorator() returns null before then.
     */
    private var decorator: UrlAnalyticsDecorator? = null

    fun configureUrlAnalyticsDecorator(contextProvider: AnalyticsContextProvider) {
        // The context is read on each call, so a URL gets the values current when it is opened.
        decorator = UrlAnalyticsDecorator { url ->
            if (!url.contains("{{")) {
                url
            } else {
                // Missing tags render as empty text, and a template that fails to compile or
                // render leaves the URL unchanged.
                tryCatch { Mustache.compiler().defaultValue("").compile(url).execute(contextProvider.analyticsContext()) } ?: url
            }
        }
    }

    fun decorator(): UrlAnalyticsDecorator? = decorator
}
