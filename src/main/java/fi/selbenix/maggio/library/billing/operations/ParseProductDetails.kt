/*
 * Wraps each product in a billing query result as an app product, and returns null if the response
 * code is not 0 (the billing library's OK) or if any wrap throws.
 */
package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.ProductDetails
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.billing.InAppBillingProduct

object ParseProductDetails {
    @JvmStatic
    fun parseProductResult(
        responseCode: Int,
        productDetailsList: List<ProductDetails>
    ): List<InAppBillingProduct>? {
        if (responseCode != 0) {
            return null
        }
        return try {
            productDetailsList.map { InAppBillingProduct(it) }
        } catch (e: Exception) {
            // A single failing item drops the whole list; the error is logged and reported first.
            Log.error(e)
            RichieErrorReporting.sendErrorReport(e)
            null
        }
    }
}
