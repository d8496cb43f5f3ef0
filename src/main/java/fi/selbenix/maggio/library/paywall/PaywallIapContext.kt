/*
 * Tracks in-app purchase and restore progress for a paywall by implementing
 * PurchaseManager.Events, and turns each billing event into analytics events, listener calls and
 * entitlement refreshes. Single and subscription product lists arrive separately and are cached
 * until both are present, after which onUpdateIapProductsCallback fires. A purchase is followed
 * through productBeingPurchased: onStartPurchase sets it, and the fail, cancel or success path
 * that runs first clears it, so those paths expect onStartPurchase to have run. Completed
 * purchases and restores store their descriptions in the profile gateway when one is configured,
 * refresh entitlements, and only then run their follow-up work.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.InAppBillingProduct
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway
import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * restoreIsTriggeredByUser is asked again at each restore event, so restore analytics are written
 * only while it returns true; onRestoreSubscriptionCallback gets (descriptions, false) after a
 * completed restore and (null, true) after a failed one.
 */
class PaywallIapContext(
        private val restoreIsTriggeredByUser: () -> Boolean,
        private val onRestoreSubscriptionCallback: ((InAppPurchaseDescriptions?, Boolean) -> Unit)? = null
) : PurchaseManager.Events {

    /**
     * PurchaseFlowInteractor sets this to its presenter, and it is called with the product
     * identifier on both failure and cancellation.
     */
    var purchaseErrorListener: PurchaseErrorListener? = null
    var onUpdateIapProductsCallback: (() -> Unit)? = null
    var restoredActiveSubscriptionCallback: (() -> Unit)? = null

    /**
     * Null means the list has not arrived yet, which is different from an empty list;
     * checkProductsUpdated relies on that difference.
     */
    private var singleProducts: List<InAppBillingProduct>? = null
    private var subscriptionProducts: List<InAppBillingProduct>? = null

    /**
     * Holds the purchase in flight, so the outcome events, which carry no product, can report
     * which product they belong to.
     */
    private var productBeingPurchased: InAppBillingProduct? = null

    /**
     * Checked once at construction, so if the gateway is not configured by then, purchases are
     * never written to the profile for this object's lifetime.
     */
    private val userProfilePurchasedProductsGateway = if (UserProfilePurchasedProductsGateway.isConfigured()) {
        UserProfilePurchasedProductsGateway
    } else {
        null
    }

    private var currentProducts: InAppPurchaseDescriptions? = null

    /**
     * Single products are searched first, so if an identifier appears in both lists the single
     * product wins; returns null if the product is found in no loaded list or neither list has
     * arrived.
     */
    fun productForIdentifier(identifier: String): InAppBillingProduct? {
        return singleProducts?.firstOrNull { it.identifier == identifier }
                ?: subscriptionProducts?.firstOrNull { it.identifier == identifier }
    }

    //region PurchaseManager.Events

    override fun onStartPurchase(product: InAppBillingProduct) {
        productBeingPurchased = product
        analyticsPurchaseBegan(product)
    }

    override fun onStartPurchaseFailed() {
        purchaseFailed()
    }

    override fun onPurchaseStarted() {}

    override fun onPurchaseCompleted(inAppPurchaseDescriptions: InAppPurchaseDescriptions) {
        updateEntitlementsWithPurchases(inAppPurchaseDescriptions) {
            // A completion with no tracked product, such as one not started through
            // onStartPurchase, skips success analytics instead of logging an error.
            if (productBeingPurchased != null) {
                purchaseSucceeded()
            }
        }
    }

    /**
     * A cancellation notifies purchaseErrorListener exactly as a failure does; only the analytics
     * event name differs.
     */
    override fun onPurchaseCanceled() = purchaseCanceled()

    override fun onPurchaseFailed() = purchaseFailed()
    override fun onRestoreStarted() {
        currentProducts = userProfilePurchasedProductsGateway?.purchasedProducts
        if (restoreIsTriggeredByUser()) {
            LibraryAnalytics.write(Event.create("Restore Began"))
        }
    }

    override fun onRestoreCompleted(inAppPurchaseDescriptions: InAppPurchaseDescriptions) {
        // Analytics and callbacks run after the entitlement refresh, so listeners react to
        // refreshed entitlements.
        updateEntitlementsWithPurchases(inAppPurchaseDescriptions) {
            if (restoreIsTriggeredByUser()) {
                LibraryAnalytics.write(Event.create("Restore Completed"))
            }
            onRestoreSubscriptionCallback?.invoke(inAppPurchaseDescriptions, false)
            // Only a restore that returned at least one subscription triggers
            // restoredActiveSubscriptionCallback.
            if (inAppPurchaseDescriptions.subscriptions.isNotEmpty()) {
                restoredActiveSubscriptionCallback?.invoke()
            }
            currentProducts = inAppPurchaseDescriptions
        }
    }

    override fun onRestoreFailed() {
        if (restoreIsTriggeredByUser()) {
            LibraryAnalytics.write(Event.create("Restore Failed"))
        }
        onRestoreSubscriptionCallback?.invoke(null, true)
    }

    /**
     * The lists may arrive in either order; once both are non-null, every later delivery of either
     * list fires the update callback again.
     */
    override fun onSingleProductsReceived(products: List<InAppBillingProduct>) {
        singleProducts = products
        checkProductsUpdated()
    }

    override fun onSingleProductsFailed() {}

    override fun onSingleProductsUpdating() {}

    override fun onSubscriptionProducts(products: List<InAppBillingProduct>) {
        subscriptionProducts = products
        checkProductsUpdated()
    }

    override fun onSubscriptionProductsFailed() {}

    override fun onSubscriptionProductsUpdating() {}

    //endregion

    private fun checkProductsUpdated() {
        if (singleProducts != null && subscriptionProducts != null) {
            onUpdateIapProductsCallback?.invoke()
        }
    }

    private fun purchaseFailed() {
        val product = productBeingPurchased
        // With no purchase tracked, the method only logs the error and returns, without notifying
        // the listener or writing analytics.
        if (product == null) {
            Log.error("No product being purchased!")
            return
        }

        purchaseErrorListener?.onPurchaseError(product.identifier)
        analyticsPurchaseFailed(product)
        productBeingPurchased = null
    }

    private fun purchaseCanceled() {
        val product = productBeingPurchased
        if (product == null) {
            Log.error("No product being purchased!")
            return
        }

        purchaseErrorListener?.onPurchaseError(product.identifier)
        analyticsPurchaseCanceled(product)
        productBeingPurchased = null
    }

    private fun purchaseSucceeded() {
        val product = productBeingPurchased
        if (product == null) {
            Log.error("No product being purchased!")
            return
        }

        analyticsPurchaseSucceeded(product)
        productBeingPurchased = null
    }

    /**
     * Returns null when Provider.async or its entitlementsProvider is null.
     */
    private fun getEntitlementsProvider(): EntitlementsProvider? = Provider.async?.entitlementsProvider?.get()

    private fun updateEntitlementsWithPurchases(
            inAppPurchaseDescriptions: InAppPurchaseDescriptions,
            callback: () -> Unit
    ) {
        userProfilePurchasedProductsGateway?.purchasedProducts = inAppPurchaseDescriptions

        // result is null when there is no provider or the refresh call returns null; in that case
        // the callback is run at once below, so the follow-up work is never skipped.
        val result = getEntitlementsProvider()?.refreshEntitlementsIgnoringExpiryWithCallback()?.subscribeBy {
            callback()
        }
        if (result == null) {
            callback()
        }
    }

    //region Analytics

    private fun analyticsPurchaseBegan(product: InAppBillingProduct) {
        val event = createIapProductEvent("IAP Purchase Began", product)
        LibraryAnalytics.write(event)
    }

    private fun analyticsPurchaseFailed(product: InAppBillingProduct) {
        val event = createIapProductEvent("Purchase Failed", product)
        LibraryAnalytics.write(event)
    }

    private fun analyticsPurchaseCanceled(product: InAppBillingProduct) {
        val event = createIapProductEvent("Purchase Cancelled", product)
        LibraryAnalytics.write(event)
    }

    private fun analyticsPurchaseSucceeded(product: InAppBillingProduct) {
        val event = createIapProductEvent("Purchase Successful", product)
        LibraryAnalytics.write(event)
    }

    /**
     * Every purchase event carries the same three product attributes: gross price, purchase type
     * and currency code.
     */
    private fun createIapProductEvent(name: String, product: InAppBillingProduct): Event {
        return Event.create(name)
                .withAttribute("PriceGross", product.getPriceForAnalytics())
                .withAttribute("PurchaseType", product.getTypeForAnalytics())
                .withAttribute("Currency", product.priceCurrencyCode)
    }

    //endregion

    interface PurchaseErrorListener {
        fun onPurchaseError(product: String)
    }
}
