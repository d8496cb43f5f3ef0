/*
 * Routes the presenter's UI events to billing. A purchase request is resolved to a product through
 * PaywallIapContext and passed to purchaseManager, a restore goes to restorePurchases, and both
 * close events invoke closeListener and then dispose the presenter.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.billing.purchaseWithSubscriptionUpgradeCheck

class PurchaseFlowInteractor(
        private val purchaseFlowViewPresenter: PurchaseFlowViewPresenter,
        private val purchaseManager: PurchaseManager?,
        private val paywallIapContext: PaywallIapContext?,
        private val closeListener: (() -> Unit)?
) : PurchaseFlowViewPresenter.Listener {

    init {
        // Replaces any earlier error listener on the shared context, so only the latest
        // interactor's presenter receives purchase errors.
        paywallIapContext?.purchaseErrorListener = purchaseFlowViewPresenter
    }

    private fun closeView() {
        closeListener?.invoke()
        purchaseFlowViewPresenter.dispose(true)
    }

    override fun onCloseButtonClicked() {
        closeView()
    }

    override fun onStartPurchase(productIdentifier: String) {
        // An unknown identifier, or product lists that have not loaded, makes the request a silent
        // no-op.
        paywallIapContext?.productForIdentifier(productIdentifier)?.let { product ->
            purchaseManager?.purchaseWithSubscriptionUpgradeCheck(product)
        }

    }

    override fun onRestorePurchases() {
        purchaseManager?.restorePurchases()
    }

    override fun onCloseViewRequest() {
        closeView()
    }

    override fun onResetMeterClicked() {}
}
