/*
 * presentView builds the toolbar and web view, registers for purchase errors and paywall state,
 * and waits for accessInformation; only when that arrives does it store the page context under the
 * injection id and load the asset URL, whose path carries the same id. Later changes go through
 * updateContext, which stores a fresh context and runs the regenerated injection script in the
 * loaded page. Actions from the page arrive through the JavaScript bridge, the MRAID listener and
 * intercepted callback URLs, and go to the Listener. dispose undoes each registration and removes
 * the context, so the presenter can be presented again.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.LinearLayout

import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.Log
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.InjectionContext
import fi.selbenix.maggio.library.news.InjectionContextProvider
import fi.selbenix.maggio.library.news.NewsArticleHttpUrlFactory
import fi.selbenix.maggio.library.news.generateMraidInjectionContext
import fi.selbenix.maggio.library.news.paywall.PurchaseFlowWebViewCallbacks
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MCloseableWebviewWithToolbarBinding
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.WebViewMediaUploadHelper
import fi.selbenix.maggio.library.util.LocaleContextHolder
import fi.selbenix.maggio.reader.Maggio

import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable

import java.util.UUID

/**
 * The access state handed to pages that are not about one article: "access" when the user holds
 * any entitlement, otherwise "no_access".
 */
fun legacyAccessInformation(): Single<String?> = Single.fromCallable<String?> {
    // fromCallable reads the entitlements anew on each subscription; a null anywhere in the chain,
    // or an empty list, counts as no access.
    val entitlements = Provider.async?.entitlementsProvider?.get()?.getCurrentEntitlements()
    if (entitlements.isNullOrEmpty()) "no_access" else "access"
}

/**
 * Shows an asset-pack HTML page (paywall, sign-in, register, welcome or any named asset) in a web
 * view served by the local article server. The page reaches the app through the paywall bridge,
 * the MRAID bridge and maggio-callback links; its context (access state, flow type, meter) is
 * injected into mraid.js under this presenter's injection id.
 */
class PurchaseFlowViewPresenter @JvmOverloads constructor(
        private val httpServerPort: Int,
        private val htmlProvider: AssetPackHtmlProvider,
        private val templateFile: AssetPackHtmlFile,
        private val containerView: ViewGroup,
        private val paywall: NewsPaywall?,
        private val iapContext: PaywallIapContext?,
        private val accessInformation: Single<String?>,
        private val flowType: String = "",
        private val configuration: Configuration = Configuration(),
        private val webViewMediaUploadHelper: WebViewMediaUploadHelper? = null
) : PaywallIapContext.PurchaseErrorListener, NewsPaywallStateListener {

    /**
     * Which of the toolbar and the close button are shown; the back-button flag is also sent to
     * the page as show_back_button.
     */
    class Configuration @JvmOverloads constructor(
            val showToolbar: Boolean = false,
            val showPaywallBackButton: Boolean = false
    )

    /**
     * Receives what the user does in the page; calls go only to the listener set last and are
     * skipped while none is set.
     */
    interface Listener {
        fun onCloseButtonClicked()
        fun onStartPurchase(productIdentifier: String)
        fun onRestorePurchases()
        fun onCloseViewRequest()
        fun onResetMeterClicked()
    }

    private var listener: Listener? = null
    private var binding: MCloseableWebviewWithToolbarBinding? = null
    private var webViewWrapper: MraidWebViewWrapper? = null
    /**
     * Last value from accessInformation, sent to the page as access.
     */
    private var accessState: String? = null
    /**
     * Product of the last failed purchase, sent as purchase_error until a new purchase starts.
     */
    private var purchaseError: String? = null
    /**
     * Random per presenter, so contexts of several presenters in the shared
     * InjectionContextProvider map stay apart; it also becomes part of the page URL.
     */
    private val injectionContextId = UUID.randomUUID().toString()
    /**
     * Holds the access subscriptions so dispose can cancel them.
     */
    private val disposables = CompositeDisposable()

    private val javascriptListener = object : PaywallJavascriptInterface.Listener {
        override fun onSignIn(email: String, userID: String, userToken: String) {
            // Records the signed-in identity; the token goes to the token gateway when there is
            // one and otherwise to the user profile.
            val userProfile = Provider.static.userProfile
            userProfile.userName = email
            userProfile.externalUserId = userID
            val tokenGateway = Provider.async?.tokenGateway?.get()
            if (tokenGateway != null) {
                tokenGateway.token = userToken
            } else {
                userProfile.setTokenAuthorization(userToken)
            }
            // Entitlements are then refreshed and the view asks to close.
            Provider.async?.entitlementsProvider?.get()?.refreshEntitlementsIgnoringExpiry()
            listener?.onCloseViewRequest()
        }

        override fun onStartPurchase(productIdentifier: String) {
            // Cleared so the next context sent to the page no longer carries an earlier failure.
            purchaseError = null
            listener?.onStartPurchase(productIdentifier)
        }

        override fun onRestorePurchases() {
            listener?.onRestorePurchases()
        }
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * Adds the page to the container once the access information is known. Does nothing when the
     * asset pack has no such page.
     */
    fun presentView() {
        // A second call while presented does nothing; dispose nulls the binding, so presenting
        // again works.
        if (binding != null) return
        val file = htmlProvider.file(templateFile)
        // A null file means the asset pack lacks this page; nothing is inflated or registered.
        if (file == null) {
            Log.warn("No asset for $templateFile")
            return
        }
        val context = containerView.context
        // Inflated unattached; its root is added to the container only after the web view is
        // inside it.
        val binding = MCloseableWebviewWithToolbarBinding.inflate(LayoutInflater.from(context), containerView, false)
        this.binding = binding
        binding.mCloseableWebviewToolbar.visibility = if (configuration.showToolbar) View.VISIBLE else View.GONE
        binding.mCloseableWebviewCloseButton.visibility =
                if (configuration.showPaywallBackButton) View.VISIBLE else View.GONE
        binding.mCloseableWebviewCloseButton.text =
                LocaleContextHolder.INSTANCE.localeContext.getString(R.string.ui_close_button)
        binding.mCloseableWebviewCloseButton.setOnClickListener { listener?.onCloseButtonClicked() }

        val webViewWrapper = MraidWebViewWrapper(context, Maggio.getGlobalKeyValueStore(context), Provider.static.nativeRequestQueue)
        this.webViewWrapper = webViewWrapper
        val webView = webViewWrapper.webView
        webView.settings.domStorageEnabled = true
        webView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        webView.addJavascriptInterface(PaywallJavascriptInterface(javascriptListener), "RichiePaywallJSI")
        webViewWrapper.setListener(webViewListener)
        binding.rootLayout.addView(webView)
        containerView.addView(binding.root)

        // From here on, purchase errors and paywall state changes trigger updateContext; dispose
        // removes both registrations.
        iapContext?.purchaseErrorListener = this
        paywall?.addStateListener(this)

        // Plain concatenation: parent "pack/" and file "paywall.html" give "pack/paywall.html";
        // with no parent only the file name is used.
        val path = (htmlProvider.relativeAssetParent(templateFile) ?: "") + file.name
        // The injection id becomes a path segment of the URL, the same id under which storeContext
        // files the context.
        val url = NewsArticleHttpUrlFactory.appAsset(httpServerPort, path, "injectionContext-$injectionContextId/")
        // The page loads only once the access state arrives, and the context is stored before
        // loading starts; if the lookup fails the error is logged and no page loads.
        disposables.add(accessInformation.observeOn(UiScheduler.scheduler).subscribe({ access ->
            accessState = access
            storeContext()
            webViewWrapper.setUrl(url)
            webViewWrapper.load()
            webViewWrapper.didAppear()
        }, { Log.error(it) }))
    }

    /**
     * Removes the page from the container; animated fades it out first. The presenter keeps its
     * listener and can be presented again.
     */
    fun dispose(animated: Boolean) {
        // clear, unlike dispose, keeps the container usable for a later presentView, and it stops
        // a pending lookup from loading a page after removal.
        disposables.clear()
        paywall?.removeStateListener(this)
        // Cleared only if still set to this presenter, so a presenter registered since keeps its
        // slot.
        if (iapContext?.purchaseErrorListener === this) {
            iapContext.purchaseErrorListener = null
        }
        InjectionContextProvider.contexts.remove(injectionContextId)
        val webViewWrapper = webViewWrapper ?: return
        val root = binding?.root
        // The fields are nulled first, so updateContext stops at once and presentView can build a
        // new view while an old one still fades out.
        this.webViewWrapper = null
        binding = null
        webViewWrapper.didDisappear()
        val remove = {
            containerView.removeView(root)
            webViewWrapper.dispose()
        }
        if (animated && root != null) {
            // The root stays in the container until the fade ends, then it is removed and the
            // wrapper disposed.
            root.animate().alpha(0f).withEndAction { remove() }.start()
        } else {
            remove()
        }
    }

    /**
     * Hands the page a fresh context, for example after the paywall state or the user's access
     * has changed.
     */
    fun updateContext() {
        val webViewWrapper = webViewWrapper ?: return
        disposables.add(accessInformation.observeOn(UiScheduler.scheduler).subscribe({ access ->
            accessState = access
            storeContext()
            // The injection script for this id is generated after the context is stored and run in
            // the loaded page.
            disposables.add(generateMraidInjectionContext(injectionContextId)
                    .observeOn(UiScheduler.scheduler)
                    .subscribe({ webViewWrapper.evaluateJavascript(it) }, { Log.error(it) }))
        }, { Log.error(it) }))
    }

    /**
     * Purchases were restored: the page is told of the new access.
     */
    fun onRestorePurchases() {
        updateContext()
    }

    override fun onPurchaseError(product: String) {
        // The next context carries this product as purchase_error.
        purchaseError = product
        updateContext()
    }

    override fun newsPaywallDidChangeState(paywall: NewsPaywall) {
        updateContext()
    }

    private fun storeContext() {
        val context = mutableMapOf<String, Any?>(
                "access" to accessState,
                "flow_type" to flowType,
                "show_back_button" to configuration.showPaywallBackButton,
                "purchase_error" to purchaseError
        )
        // The meter entry appears only when there is a paywall, holding its limit, used and
        // remaining counts.
        paywall?.let {
            context["meter"] = mapOf(
                    "free_articles_per_period" to it.numberOfFreeArticlesForPeriod,
                    "used_free_articles" to it.numberOfUsedFreeArticles,
                    "remaining_free_articles" to it.numberOfRemainingFreeArticles
            )
        }
        InjectionContextProvider.contexts[injectionContextId] = InjectionContext(context)
    }

    /**
     * Returns false only for an unknown callback outside the app's login scheme; every other URL
     * counts as handled here, and known callbacks without a case of their own go to the universal
     * link opener when one exists.
     */
    private fun onCallback(url: String): Boolean {
        when (val callback = PurchaseFlowWebViewCallbacks.onCallback(url)) {
            is PurchaseFlowWebViewCallbacks.Callback.CloseView,
            is PurchaseFlowWebViewCallbacks.Callback.ReturnToFrontPage -> listener?.onCloseViewRequest()
            is PurchaseFlowWebViewCallbacks.Callback.ResetMeter -> listener?.onResetMeterClicked()
            is PurchaseFlowWebViewCallbacks.Callback.Unknown -> {
                // A sign-in return in the app's own login scheme reaches the app as it would from
                // a browser.
                val context = containerView.context
                if (Uri.parse(url).scheme != context.getString(R.string.m_login_url_scheme)) return false
                // setPackage keeps the intent inside this app.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(context.packageName))
            }
            else -> Provider.universalLinkOpener.value
                    ?.tryToOpenUniversalLink(url, NavigationSource.UniversalLink, null) { }
        }
        return true
    }

    /**
     * Only close, sign-in, intercepted URLs and file choosers are acted on; the other MRAID events
     * are ignored.
     */
    private val webViewListener = object : MraidWebViewWrapper.Listener {
        override fun onWebViewLoaded(isFileLoad: Boolean) {}
        override fun onWebViewLoadFailed(errorCode: Int, description: String?, failingUrl: String?) {}
        override fun onEventReceived(eventName: String?, eventParameters: String?) {}
        override fun onOpenSignIn() {
            // Sign-in asked for over MRAID takes the same path as a sign-in callback link.
            onCallback("maggio-callback://paywall/sign-in")
        }
        override fun onSetConsent(consent: String?) {}
        override fun onSetSwipingEnabled(enabled: Boolean) {}
        override fun onShowCustomView(webView: WebView?, view: View?, callback: WebChromeClient.CustomViewCallback?) {}
        override fun onHideCustomView(webView: WebView?) {}
        override fun onProgressChanged(webView: WebView?, progress: Int) {}
        override fun onClose() {
            listener?.onCloseViewRequest()
        }
        override fun onConsoleMessage(message: String?) {}
        override fun onLinkClicked(url: String?) {}
        override fun shouldInterceptRequest(view: WebView?, url: String): WebResourceResponse? = null
        override fun contentInterceptedByClient(url: String): Boolean = onCallback(url)
        override fun skipOverrideUrlLoading(view: View?, url: String): Boolean = false
        override fun onPageCommitVisible(view: WebView?, url: String) {}
        // Without an upload helper the chooser is declined.
        override fun onShowFileChooser(
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: WebChromeClient.FileChooserParams?
        ): Boolean = webViewMediaUploadHelper?.showMediaChooserIfSupported(containerView.context, filePathCallback, fileChooserParams) ?: false
    }
}
