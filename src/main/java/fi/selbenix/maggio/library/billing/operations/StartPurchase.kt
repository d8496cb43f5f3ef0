/*
 * Launches the billing flow for one product, either as a plain purchase or as a replacement of an
 * existing subscription identified by its purchase token. Both paths build the same
 * product-details params. Each returns whether the launch call answered OK, which covers only
 * starting the flow, not the final purchase outcome.
 */
package fi.selbenix.maggio.library.billing.operations

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import fi.selbenix.maggio.library.billing.InAppBillingProduct

object StartPurchase {
    @JvmStatic
    fun startPurchase(
        billingClient: BillingClient,
        activity: Activity,
        product: InAppBillingProduct
    ): Boolean {
        val builder1 = BillingFlowParams.ProductDetailsParams.newBuilder()
        val productDetails = product.productDetails
        builder1.setProductDetails(productDetails)
        val offerToken = product.subscriptionOfferToken
        // The offer token is set only when the product has one; otherwise the params carry product
        // details alone.
        offerToken?.let { builder1.setOfferToken(offerToken) }
        val builder2 =
            BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(builder1.build()))
        val purchaseResult = billingClient.launchBillingFlow(
            activity,
            builder2.build()
        )
        // Comparing with 0 is the same check as BillingResponseCode.OK in the update path.
        return purchaseResult.responseCode == 0
    }

    @JvmStatic
    fun startSubscriptionUpdate(
        billingClient: BillingClient,
        activity: Activity,
        newProduct: InAppBillingProduct,
        oldPurchaseToken: String
    ): Boolean {
        val builder2 = BillingFlowParams.newBuilder()
        val builder1 = BillingFlowParams.ProductDetailsParams.newBuilder()
        val productDetails = newProduct.productDetails
        builder1.setProductDetails(productDetails)
        val offerToken = newProduct.subscriptionOfferToken
        offerToken?.let { builder1.setOfferToken(offerToken) }
        builder2.setProductDetailsParamsList(listOf(builder1.build()))
        // The old purchase token tells the billing library which current subscription the new
        // product replaces.
        builder2.setSubscriptionUpdateParams(
            BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(oldPurchaseToken)
                .build()
        )

        return billingClient.launchBillingFlow(
            activity,
            builder2.build()
        ).responseCode == BillingClient.BillingResponseCode.OK
    }
}
