/*
 * Builds PurchaseFlowViewPresenter instances for named HTML assets, all sharing the same server
 * port, HTML provider, paywall, IAP context, access information and purchase manager. Each
 * presenter gets its own PurchaseFlowInteractor as listener. Creating that interactor makes the
 * presenter the error listener of the shared IAP context, so the most recently built presenter
 * receives purchase errors.
 */
package fi.selbenix.maggio.library.paywall

import android.view.ViewGroup

import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.ui.WebViewMediaUploadHelper
import io.reactivex.Single

class PurchaseFlowViewPresenterFactory(
        private val httpServerPort: Int,
        private val htmlProvider: AssetPackHtmlProvider,
        private val containerView: ViewGroup,
        private val paywall: NewsPaywall?,
        private val iapContext: PaywallIapContext?,
        private val accessInformation: Single<String?>,
        private val purchaseManager: PurchaseManager?
) {
    /**
     * container, when given, replaces the default containerView; onFinishedCallback becomes the
     * interactor's close listener and runs before the presenter is disposed.
     */
    fun presenterFromAsset(
            assetName: String,
            container: ViewGroup? = null,
            configuration: PurchaseFlowViewPresenter.Configuration = PurchaseFlowViewPresenter.Configuration(),
            mediaUploadHelper: WebViewMediaUploadHelper? = null,
            onFinishedCallback: (() -> Unit)? = null
    ): PurchaseFlowViewPresenter {
        val templateFile = AssetPackHtmlFile.File(assetName)
        return PurchaseFlowViewPresenter(
                httpServerPort,
                htmlProvider,
                templateFile,
                container ?: containerView,
                paywall,
                iapContext = iapContext,
                accessInformation,
                configuration = configuration,
                webViewMediaUploadHelper = mediaUploadHelper
        ).also {
            // The interactor is attached after construction in also, because it needs a reference
            // to the finished presenter.
            it.setListener(PurchaseFlowInteractor(
                    it,
                    purchaseManager,
                    iapContext,
                    onFinishedCallback))
        }
    }
}
