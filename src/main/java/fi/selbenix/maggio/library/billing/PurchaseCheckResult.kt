package fi.selbenix.maggio.library.billing

/**
 * Possible result of a check when starting a purchase
 */
sealed class PurchaseCheckResult {

    /**
     * A regular product purchase
     */
    class Purchase(val product: InAppBillingProduct): PurchaseCheckResult()

    /**
     * An in-app upgrade from one subscription to another
     */
    class SubscriptionUpdate(val product: InAppBillingProduct, val purchaseToken: String): PurchaseCheckResult()
}
