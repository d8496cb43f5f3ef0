package fi.selbenix.maggio.library.billing

/**
 * Description of a purchase made with In-app Billing library.
 */
data class InAppBillingPurchase(
    val autoRenewing: Boolean = false,
        val orderId: String? = null,
        val packageName: String,
    val productId: String,
    val purchaseTime: Long? = null,
        val purchaseState: Int? = 0,
        val developerPayload: String? = null,
        val purchaseToken: String
)
