/*
 * A lambda can implement this fun interface as the success handler, and fetchFailed does nothing
 * by default.
 */
package fi.selbenix.maggio.library.billing.operations

import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions

fun interface FetchAllPurchasesResult {
    fun fetchedSuccessfully(activePurchases: InAppPurchaseDescriptions)

    fun fetchFailed() {}
}
