package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.paywall.NewsPaywall

/**
 * What the article's paywall views need to decide access and to start a purchase.
 */
interface PaywallInfoProvider {
    /**
     * Either value may be null, and callers must handle that.
     */
    val paywall: NewsPaywall?
    val purchaseManager: PurchaseManager?
}
