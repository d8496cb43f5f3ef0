/*
 * Shows an HTML file from the asset pack in an MRAID-capable WebView, served by a local HTTP
 * server. newInstance stores the file name and the closeable flag in the arguments, and onCreate
 * reads them back. onCreateView starts the server, builds the web view, wires the consent listener
 * and external link handling, then loads the local URL. If the file name, the layout or the asset
 * file is missing, the fragment only sets a flag, and onResume posts close(). onDestroy stops the
 * server.
 */
package fi.selbenix.maggio.library.ui

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.KeyValueStore
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.NewsArticleHttpUrlFactory
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder
import fi.selbenix.maggio.reader.Maggio
import java.util.concurrent.Executors

class PrivacyPolicyFragment : Fragment() {
    companion object {
        private const val POLICY_FILE_NAME_KEY = "POLICY_FILE_NAME_KEY"
        private const val CLOSEABLE_KEY = "CLOSEABLE_KEY"

        /**
         * Passes the values through arguments, which the framework restores when it recreates the
         * fragment.
         */
        fun newInstance(fileName: String, closeable: Boolean) : PrivacyPolicyFragment {
            val fragment = PrivacyPolicyFragment()
            val args = Bundle()
            args.putString(POLICY_FILE_NAME_KEY, fileName)
            args.putBoolean(CLOSEABLE_KEY, closeable)
            fragment.arguments = args
            return fragment
        }
    }

    private var filename: String? = null
    private var httpServer: NewsArticleHttpServer? = null
    private var mraidWebViewWrapper: MraidWebViewWrapper? = null
    private var mraidConsentListener: MraidConsentListener? = null
    private var closeable = false
    private val nativeRequestQueue = Provider.static.nativeRequestQueue
    /**
     * Failures found in onCreate or onCreateView set this flag instead of calling close() there.
     * onResume checks the flag and posts the close.
     */
    private var closeAfterViewCreated: Boolean = false
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    private val navigationCoordinator: NavigationCoordinator? get() {
        return Provider.navigationCoordinator.value
    }

    private val privacyPolicyConsent: PrivacyPolicyConsentInterface? get() {
        // Looked up from Provider on every access. It is null when the async provider or its
        // consent is absent.
        return Provider.async?.privacyPolicyConsent?.get()
    }

    private fun close() {
        navigationCoordinator?.closeFragment(this)
    }

    private fun closeAfterViewCreated() {
        closeAfterViewCreated = true
    }

    /**
     * Any view models created through this fragment receive no default extras, such as its
     * arguments.
     */
    override fun getDefaultViewModelCreationExtras(): CreationExtras = CreationExtras.Empty

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.filename = arguments?.getString(POLICY_FILE_NAME_KEY)
        // With no file name there is nothing to show. The method returns early and closeable stays
        // false.
        if(this.filename == null) {
            closeAfterViewCreated()
            return
        }
        // getBoolean yields false when the key is absent.
        this.closeable = arguments?.getBoolean(CLOSEABLE_KEY) ?: false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val layout = inflater.inflate(
            R.layout.m_closeable_webview_with_toolbar,
            container,
            false
        ) as? LinearLayout
        // If the inflated root is not a LinearLayout, the cast gives null, no view is returned,
        // and the fragment is flagged to close.
        if(layout == null) {
            closeAfterViewCreated()
            return null
        }

        val filename = this.filename
        // Proceeds only when the asset pack actually contains the named HTML file. Otherwise
        // control reaches the close flag below.
        if(filename != null && AssetPackHtmlProvider.file(AssetPackHtmlFile.File(filename)) != null) {
            // When no factory is registered, a provider that always returns null is used instead.
            val provider = NewsFeedProviderFactoryHolder.factory?.mraidFileProvider
                ?: { null }
            // The assets directory is passed as a lambda, so it is read when the server needs it
            // rather than at construction. The server starts immediately.
            httpServer = NewsArticleHttpServer(
                { AssetPackHolder.assetPack?.assetsDir },
                provider,
                Executors.newSingleThreadScheduledExecutor(),
                ExecutorPool.cpuExecutor
            ).also { it.start() }
            val globalKeyValueStore: KeyValueStore? = context?.let { Maggio.getGlobalKeyValueStore(it) }
            val mraidWebViewWrapper = MraidWebViewWrapper(requireContext(), globalKeyValueStore!!, nativeRequestQueue)
            val webView: WebView = mraidWebViewWrapper.webView
            this.mraidWebViewWrapper = mraidWebViewWrapper
            webView.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            layout.addView(webView)

            // The safe cast gives null if no consent exists or it is another implementation, and
            // the listener then receives null.
            val consent = privacyPolicyConsent as? PrivacyPolicyConsent

            // Port 80 is used only if httpServer were null. It was assigned just above, so the
            // running server's port is normally used.
            val port = httpServer?.listeningPort ?: 80
            val url = NewsArticleHttpUrlFactory.appAsset(port, filename)

            // Enables DOM storage so page scripts can use localStorage.
            webView.settings.domStorageEnabled = true

            // The listener gets the consent object and a callback that closes this fragment.
            val mraidConsentListener = MraidConsentListener(consent) { close() }
            this.mraidConsentListener = mraidConsentListener

            mraidWebViewWrapper.setListener(mraidConsentListener)
            // Every link the page tries to follow is handed to an external opener, and the method
            // returns true so the WebView itself stays on the policy page. If the fragment is
            // detached, the link is dropped.
            webView.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    val context = context ?: return true
                    CommonIntentLauncher.openUrl(url, context)
                    return true
                }
            }

            val closeButton = layout.findViewById<Button>(R.id.m_closeable_webview_close_button)
            val toolbar = layout.findViewById<Toolbar>(R.id.m_closeable_webview_toolbar)
            // A closeable page gets a visible close button with a localized label. Otherwise the
            // toolbar is removed and both backgrounds are transparent, so whatever lies beneath
            // shows through.
            if (closeable) {
                closeButton.visibility = View.VISIBLE
                closeButton.text = localeContext.getString(R.string.ui_close_button)
                closeButton.setOnClickListener { close() }
            } else {
                toolbar.visibility = View.GONE
                layout.setBackgroundColor(Color.TRANSPARENT)
                webView.setBackgroundColor(Color.TRANSPARENT)
            }
            // The page is loaded only after the client and listener are set, so the first load is
            // handled by them.
            webView.loadUrl(url)
            return layout
        }

        // The file is missing: an empty layout is returned and the fragment closes on resume.
        closeAfterViewCreated()
        return layout
    }

    override fun onDestroy() {
        super.onDestroy()
        // The server stays up after the view is destroyed and is stopped only when the fragment
        // itself is destroyed.
        this.httpServer?.stop()
    }

    override fun onResume() {
        super.onResume()
        if (closeAfterViewCreated) {
            val handler = AndroidVersionUtils.currentLooperHandler()
            // A zero delay still defers close() to a later message on the current looper, so it
            // runs after onResume has returned.
            handler.postDelayed(0) {
                close()
            }
        }
    }
}
