package fi.selbenix.maggio.library.paywall

/**
 * Why an article may be read: it is free, the meter granted it, the user's entitlements match it,
 * or the user has access to everything.
 */
public sealed class NewsArticleAccessSource {
    /**
     * These are stateless singletons, so a source is matched with `is` or compared by identity.
     */
    public object Free : NewsArticleAccessSource()
    public object Meter : NewsArticleAccessSource()
    public object Entitlements : NewsArticleAccessSource()
    public object AccessToEverything : NewsArticleAccessSource()
}
