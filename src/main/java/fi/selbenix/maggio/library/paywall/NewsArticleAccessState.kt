/*
 * Lists the outcomes of checking whether a news article may be opened. Only HasAccess carries
 * data, namely where the access comes from, while the other cases are singleton states.
 */
package fi.selbenix.maggio.library.paywall

public sealed class NewsArticleAccessState {
    public data class HasAccess(
        val source: NewsArticleAccessSource
    ) : NewsArticleAccessState()

    public object CanBeAccessedViaMeteredPaywall : NewsArticleAccessState()
    public object MeteredPaywallFull : NewsArticleAccessState()
    public object MeteredPaywallNeedsEntitlements : NewsArticleAccessState()
    public object NeedsPremiumAccess : NewsArticleAccessState()
    public object NeedsPremiumAccessWithPaywallOverlay : NewsArticleAccessState()
    public object NoAccess : NewsArticleAccessState()
    public object Unknown : NewsArticleAccessState()
}
