package fi.selbenix.maggio.library.billing

import android.app.Activity

object PurchaseManagerProvider {

    private var singleProductIdentifier: String? = null
    private var bundleProductIdentifier: String? = null
    private var subscriptionProductIdentifiers: Array<String>? = null

    /**
     * Sets the product identifiers used for purchase.
     *
     * @param singleProductIdentifier product identifier for a consumable.
     * @param bundleProductIdentifier product identifier for a consumable describing a bundle of issues.
     * @param subscriptionProductIdentifiers product identifiers for subscriptions.
     */
    fun configure(
        singleProductIdentifier: String? = null,
        bundleProductIdentifier: String? = null,
        subscriptionProductIdentifiers: Array<String>? = null
    ) {
        // Every call replaces all three values, so an omitted argument resets its identifier to
        // null.
        this.singleProductIdentifier = singleProductIdentifier
        this.bundleProductIdentifier = bundleProductIdentifier
        this.subscriptionProductIdentifiers = subscriptionProductIdentifiers
    }


    /**
     * @return [PurchaseManager] configured with the current configuration, or null when no product identifier is configured.
     */
    fun productDetailManager(activity: Activity, events:PurchaseManager.Events): PurchaseManager? {
        // An empty subscription array counts as unconfigured, the same as null.
        if (singleProductIdentifier == null && bundleProductIdentifier == null && subscriptionProductIdentifiers.isNullOrEmpty()) {
            return null
        }

        // The manager receives the identifiers set by the most recent configure call.
        return PurchaseManager(activity, singleProductIdentifier, bundleProductIdentifier, subscriptionProductIdentifiers, events)
    }
}
