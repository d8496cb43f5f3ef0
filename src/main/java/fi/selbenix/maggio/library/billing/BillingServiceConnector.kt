/*
 * Wraps a BillingClient so that billing operations wait until its connection setup has succeeded.
 * The constructor builds the client with the given purchases listener and starts connecting. It
 * completes a SingleSubject only on an OK setup response. Each operation subscribes to or maps
 * over that subject, so calls made before setup finishes run once it does. After dispose clears
 * the client, every operation logs a warning and returns early, giving false where it returns a
 * Single.
 */
package fi.selbenix.maggio.library.billing

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener

import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.billing.operations.fetchAllPurchases
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchasesResult
import fi.selbenix.maggio.library.billing.operations.ProductDetailsUpdate
import fi.selbenix.maggio.library.billing.operations.StartPurchase
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

import java.util.ArrayList

internal class BillingServiceConnector(context: Context, purchasesUpdatedListener: PurchasesUpdatedListener) {

    /**
     * Nulled by dispose; every operation checks it first.
     */
    private var billingClient: BillingClient? = null
    /**
     * A SingleSubject keeps its success, so subscribers that arrive after setup run at once and
     * earlier ones run when it completes.
     */
    private var serviceConnectionInitialized: SingleSubject<Unit>? = null

    init {
        val subject: SingleSubject<Unit> = SingleSubject.create()

        val billingClient = BillingClient.newBuilder(context).setListener(purchasesUpdatedListener).enablePendingPurchases().build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Only an OK response completes the subject. Any other response leaves waiting
                // operations pending.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    subject.onSuccess(Unit)
                }
            }

            // A disconnect is ignored; the subject stays completed.
            override fun onBillingServiceDisconnected() {}
        })

        this.billingClient = billingClient
        serviceConnectionInitialized = subject
    }

    fun dispose() {
        // An operation already waiting on the subject keeps the client reference it captured
        // before this.
        billingClient?.endConnection()
        billingClient = null
    }

    fun fetchAllPurchases(fetchAllPurchasesResult: FetchAllPurchasesResult) {
        val billingClient = this.billingClient ?: run {
            Log.warn("Billing service not active.")
            return
        }

        // The client captured here is used even if dispose runs before setup completes.
        serviceConnectionInitialized?.subscribeBy {
            // This call resolves to the imported two-argument operations function, not to this
            // method.
            fetchAllPurchases(billingClient, fetchAllPurchasesResult)
        }
    }

    fun startPurchase(activity: Activity, product: InAppBillingProduct): Single<Boolean> {
        val billingClient = this.billingClient ?: run {
            Log.warn("Billing service not active.")
            return Single.just(false)
        }

        // map is lazy: StartPurchase runs only once the caller subscribes and setup has succeeded,
        // and its Boolean becomes the Single's value.
        var v: Single<Boolean>? = serviceConnectionInitialized?.let { subject ->
            subject.map { StartPurchase.startPurchase(billingClient, activity, product) }
        }

        // Falls back to false when there is no subject.
        if (v == null) {
            v = Single.just(false)
        }

        return v
    }

    fun startSubscriptionUpdate(activity: Activity, newProduct: InAppBillingProduct, oldPurchaseToken: String): Single<Boolean> {
        val billingClient = this.billingClient ?: run {
            Log.warn("Billing service not active.")
            return Single.just(false)
        }

        // Same deferral as startPurchase, replacing the purchase identified by oldPurchaseToken.
        var v: Single<Boolean>? = serviceConnectionInitialized?.let { subject ->
            subject.map { StartPurchase.startSubscriptionUpdate(billingClient, activity, newProduct, oldPurchaseToken) }
        }

        if (v == null) {
            v = Single.just(false)
        }

        return v
    }

    fun updateProductDetails(type: String, productIdentifiers: ArrayList<String>, updateProductsResult: ProductDetailsUpdate.UpdateProductsResult) {
        val billingClient = this.billingClient ?: run {
            Log.warn("Billing service not active.")
            return
        }

        // Runs the product details query after setup, with results delivered through
        // updateProductsResult.
        serviceConnectionInitialized?.subscribeBy {
            ProductDetailsUpdate.updateProductDetails(billingClient, type, productIdentifiers, updateProductsResult)
        }
    }

    companion object {
        /**
         * These are the billing library's product type strings, suitable as the type argument of
         * updateProductDetails.
         */
        const val TYPE_INAPP = "inapp"
        const val TYPE_SUBS = "subs"
    }
}
