/*
 * Loads the current in-app and subscription purchases from Play Billing and reports them through a
 * FetchAllPurchasesResult callback. fetchPurchases queries one product type and parses each
 * purchase's raw JSON with Gson. If any purchase is still unacknowledged, it acknowledges all of
 * them and queries that type once more before answering. fetchAllPurchases combines both types
 * into an InAppPurchaseDescriptions and delivers it on the UI executor.
 */
@file:JvmName("FetchAllPurchases")

package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.google.gson.Gson

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.billing.InAppBillingPurchase
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

private fun acknowledgePurchasesAndReFetch(
  client: BillingClient,
  type: String,
  gson: Gson,
  unacknowledgedPurchases: List<Purchase>,
): Single<List<InAppBillingPurchase>> {
  return acknowledgePurchases(client, unacknowledgedPurchases).flatMap {
    // Passing false limits this to one acknowledge round: any purchase still unacknowledged on the
    // second query turns into an error instead of another round.
    fetchPurchases(client, type, gson, reFetchIfUnacknowledged = false)
  }
}

fun fetchAllPurchases(billingClient: BillingClient, fetchAllPurchasesResult: FetchAllPurchasesResult) {
  val gson = Gson()

  val inAppPurchases = fetchPurchases(billingClient, BillingClient.ProductType.INAPP, gson)

  val subsPurchases = fetchPurchases(billingClient, BillingClient.ProductType.SUBS, gson)

  val zippedRequest =
    Single.zip(inAppPurchases, subsPurchases, ::InAppPurchaseDescriptions)
      .observeOn(Schedulers.from(ExecutorPool.uiExecutor))

  zippedRequest.subscribeBy(
    { fetchAllPurchasesResult.fetchFailed() },
    { fetchAllPurchasesResult.fetchedSuccessfully(it) },
  )
}

private fun fetchPurchases(
  client: BillingClient,
  type: String,
  gson: Gson,
  reFetchIfUnacknowledged: Boolean = true,
): Single<List<InAppBillingPurchase>> =
  Single.create { subscriber ->
    subscriber.apply {
      PurchasesResponseListener { result, purchases ->
          val isSuccess = result.responseCode == BillingClient.BillingResponseCode.OK
          if (!isSuccess) {
            onErrorIfNotDisposed(Exception("Could not get purchases for type: $type"))
            return@PurchasesResponseListener
          }

          val successfulPurchases = mutableListOf<InAppBillingPurchase>()
          val unacknowledgedPurchases = mutableListOf<Purchase>()

          purchases.forEach { purchase ->
            val parsedPurchase =
              gson.fromJson(purchase.originalJson, InAppBillingPurchase::class.java)

            val isAcknowledged = purchase.isAcknowledged
            // Unacknowledged purchases are held back regardless of their state; they reach the
            // result only through the re-fetch after acknowledgement.
            if (!isAcknowledged) {
              unacknowledgedPurchases.add(purchase)
              return@forEach
            }
            // Purchases in state 2 are left out of the result
            if (parsedPurchase.purchaseState == 2) {
              return@forEach
            }
            successfulPurchases.add(parsedPurchase)
          }

          if (unacknowledgedPurchases.isEmpty()) {
            onSuccessIfNotDisposed(successfulPurchases)
          } else if (!reFetchIfUnacknowledged) {
            onErrorIfNotDisposed(Exception("acknowledging purchases failed"))
          } else {
            // The outer emitter ends with whatever the acknowledge-and-refetch chain yields,
            // including a failed acknowledgement.
            val reFetchSubscription =
              acknowledgePurchasesAndReFetch(client, type, gson, unacknowledgedPurchases)
            reFetchSubscription.subscribeBy(
              { onErrorIfNotDisposed(it) },
              { onSuccessIfNotDisposed(it) },
            )
          }
        }
        .run { client.queryPurchasesAsync(type, this) }
    }
  }
