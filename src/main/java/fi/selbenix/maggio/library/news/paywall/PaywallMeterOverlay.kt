/*
 * Keeps one meter strip and at most one paywall presenter for each article container view.
 * adjustViewsForPaywall is called for a page with its view model. It inflates the strip once,
 * updates the strip's text and visibility, then picks the HTML file for the state. It then keeps,
 * replaces or drops the presenter. setHttpServer must have been called before any overlay can be
 * shown, since the presenter needs the server's port.
 */
package fi.selbenix.maggio.library.news.paywall

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.isVisible
import fi.selbenix.common.KeyValueStore
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.PaywallInfoProvider
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.paywall.PurchaseFlowInteractor
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.standalone.databinding.MPaywallMeterStripBinding
import io.reactivex.Single

/**
 * Lays the meter strip and the paywall or meter overlay over each article page, as the page's
 * paywall view model asks.
 */
internal class PaywallMeterOverlay(
    private val context: Context,
    keyValueStore: KeyValueStore,
    private val paywallInfoProvider: PaywallInfoProvider,
    private val listener: Listener,
    private val iapContext: PaywallIapContext,
    private val accessInformation: Single<String>,
) {
    /**
     * Told when the strip's get-access button is pressed and when an overlay's purchase flow
     * closes.
     */
    interface Listener {
        fun onPaywallGetAccessClicked()
        fun onPaywallClosed()
    }

    /**
     * Remembers which file a container's presenter shows, so an unchanged state only refreshes the
     * presenter.
     */
    private class PageOverlay(val file: AssetPackHtmlFile, val presenter: PurchaseFlowViewPresenter)

    private var httpServer: NewsArticleHttpServer? = null
    private val strips = HashMap<ViewGroup, MPaywallMeterStripBinding>()
    private val overlays = HashMap<ViewGroup, PageOverlay>()

    fun setHttpServer(httpServer: NewsArticleHttpServer) {
        this.httpServer = httpServer
    }

    fun adjustViewsForPaywall(viewModel: ViewModel, containerView: ViewGroup, articleIdentification: NewsArticleFeedArticle) {
        // The strip is inflated and added at the container's bottom only the first time a
        // container is seen.
        val strip = strips.getOrPut(containerView) {
            MPaywallMeterStripBinding.inflate(LayoutInflater.from(context), containerView, false).also {
                containerView.addView(it.root, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM))
                it.mPaywallMeterStripButton.setOnClickListener { listener.onPaywallGetAccessClicked() }
            }
        }
        val stripText = viewModel.meterStripText
        // The strip shows only in METER_STRIP with non-null text, though its texts are set even
        // when it is hidden.
        strip.root.isVisible = viewModel.state == ViewModel.State.METER_STRIP && stripText != null
        strip.mPaywallMeterStripText.text = stripText
        strip.mPaywallMeterStripButton.text = viewModel.meterStripGetAccessText

        val file = when (viewModel.state) {
            ViewModel.State.PAYWALL -> viewModel.paywallFile
            ViewModel.State.PAYWALL_OVERLAY -> viewModel.paywallOverlayFile
            ViewModel.State.METER_OVERLAY -> viewModel.meterOverlayFile
            ViewModel.State.METER_STRIP, ViewModel.State.NONE -> null
        }
        val current = overlays[containerView]
        // When the file is the same as before, for example when PAYWALL stays PAYWALL, the
        // presenter is kept and only its context is updated.
        if (current != null && current.file == file) {
            current.presenter.updateContext()
            return
        }
        // A different file, or no file at all, disposes the old presenter without animation before
        // anything new is shown.
        current?.presenter?.dispose(animated = false)
        overlays.remove(containerView)
        // Without a server port no new overlay is shown, though the old one has already been
        // removed above.
        val port = httpServer?.listeningPort ?: return
        if (file == null) {
            return
        }
        val presenter = PurchaseFlowViewPresenter(
            port,
            AssetPackHtmlProvider,
            file,
            containerView,
            paywallInfoProvider.paywall,
            iapContext,
            accessInformation.map<String?> { it },
            "",
        )
        // When the flow closes, the entry is dropped, so the next call for this container builds a
        // new presenter.
        presenter.setListener(PurchaseFlowInteractor(presenter, paywallInfoProvider.purchaseManager, iapContext) {
            overlays.remove(containerView)
            listener.onPaywallClosed()
        })
        presenter.presentView()
        // The file is stored with its presenter so that the next call can compare against it.
        overlays[containerView] = PageOverlay(file, presenter)
    }
}
