/*
 * Decides, when a purchase starts, whether to buy the product outright or upgrade an existing
 * subscription. It fetches all purchases as a Single and maps them to a PurchaseCheckResult by
 * finding the configured subscription group of the product. It then dispatches the result to
 * purchase or updateSubscription, or logs and reports any error.
 */
package fi.selbenix.maggio.library.billing

import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import io.reactivex.Single

/**
 * Checks whether called starts subscription upgrade flow or a regular purchase
 * @param product - product the user is purchasing
 */
fun PurchaseManager.purchaseWithSubscriptionUpgradeCheck(product: InAppBillingProduct) {
    val userProfile = Provider.static.userProfile
    fetchAllPurchasesSingle()
            .map {
                // Non-subscription products, and users with no current subscriptions, go straight
                // to a regular purchase.
                if (product.isSubscription && it.subscriptions.isNotEmpty()) {
                    // first throws when no group lists the product, which routes to the error
                    // handler below; a null anywhere in the config chain gives null and so a
                    // regular purchase.
                    val subscriptionProductGroup = userProfile.appConfig?.paywallConfiguration?.iapProducts?.subscriptionGroups?.first {
                        it.productIds.contains(product.identifier)
                    }
                    val previousSubscription = it.subscriptions.firstOrNull { subscription ->
                        subscriptionProductGroup?.productIds?.contains(subscription
                                .productId) == true
                    }
                    // Example: owning A and buying B from the same group gives an update, while
                    // rebuying A gives a regular purchase.
                    if (previousSubscription != null && previousSubscription.productId != product.identifier) {
                        PurchaseCheckResult.SubscriptionUpdate(product, previousSubscription.purchaseToken)
                    } else {
                        PurchaseCheckResult.Purchase(product)
                    }
                } else PurchaseCheckResult.Purchase(product)
            }
            .subscribeBy({
                Log.error(it)
                RichieErrorReporting.sendErrorReport("Starting purchase failed", "Extra info",
                        mapOf("Exception message" to it.message, "Exception class name" to it.javaClass.name,
                                "Product id" to product.identifier))
            }, {
                when (it) {
                    is PurchaseCheckResult.Purchase -> purchase(it.product)
                    is PurchaseCheckResult.SubscriptionUpdate -> updateSubscription(it.product, it.purchaseToken)
                }
            })

}

/**
 * Adapts the callback-based fetchAllPurchases into a Single that succeeds with the delivered
 * descriptions.
 */
private fun PurchaseManager.fetchAllPurchasesSingle(): Single<InAppPurchaseDescriptions> =
        Single.create { emitter ->
            fetchAllPurchases { descriptions -> emitter.onSuccess(descriptions) }
        }
