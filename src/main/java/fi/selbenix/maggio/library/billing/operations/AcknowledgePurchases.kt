/*
 * Wraps the Play Billing acknowledge call in RxJava Singles: acknowledgePurchase turns one
 * purchase's asynchronous acknowledgement into a Single that succeeds on an OK response code and
 * fails otherwise, and acknowledgePurchases runs one such Single per purchase and merges them into
 * one Unit result.
 */
package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.functions.Function

fun acknowledgePurchase(billingClient: BillingClient, purchase: Purchase): Single<BillingResult> {
  return Single.create { subscriber: SingleEmitter<BillingResult> ->
    subscriber.apply {
      val purchaseToken = purchase.purchaseToken
      // Thrown inside Single.create, so RxJava delivers it to the subscriber as an error instead
      // of it escaping to the caller.
      if (purchaseToken == null) {
        throw IllegalArgumentException("Purchase token must be set")
      } else {
        AcknowledgePurchaseResponseListener { billingResult ->
          val isSuccess = billingResult.responseCode == BillingClient.BillingResponseCode.OK
          if (isSuccess) {
            onSuccessIfNotDisposed(billingResult)
          } else {
            onErrorIfNotDisposed(Exception("response code: ${billingResult.responseCode}"))
          }
        }.run {
          // The listener built above is passed as this, so the billing result settles this same
          // emitter.
          billingClient.acknowledgePurchase(
            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build(),
            this,
          )
        }
      }
    }
  }
}

private val acknowledgePurchasesCombiner =
  Function { response: Array<Any> ->
    Unit
  }

internal fun acknowledgePurchases(
  billingClient: BillingClient,
  purchases: List<Purchase>,
): Single<Unit> {
  val list = purchases.map { purchase -> acknowledgePurchase(billingClient, purchase) }
  // The zip succeeds only once every acknowledgement succeeds and fails as soon as any one fails;
  // the combiner discards the individual results.
  return Single.zip(list, acknowledgePurchasesCombiner)
}
