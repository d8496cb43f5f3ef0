package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.core.graphics.drawable.DrawableCompat

import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.Helpers
import fi.selbenix.common.KeyValueStore
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.googleads.registerWebViewForGoogleAds
import fi.selbenix.maggio.library.Dependencies
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.reader.Maggio

/**
 * Factory class for creating article web views wrapped in a [WebViewHolder].
 *
 * @param context Android context to be used to create the web view(s)
 * @param allowWebViewUserZoom boolean property to configure if user zoom will be allowed
 */
internal class ArticleWebViewFactory(
    private val context: Context,
    private val allowWebViewUserZoom: Boolean
) {
    private val globalKeyValueStore: KeyValueStore = Maggio.getGlobalKeyValueStore(context)
    private val nativeRequestQueue: IUrlDownloadQueue = Provider.static.nativeRequestQueue

    /**
     * Create [WebViewHolder]
     *
     * @param publisherId publisher identifier passed on to the created holder
     */
    public fun createWebViewWrapper(publisherId: String): WebViewHolder {
        // Each call builds a fresh wrapper, web view and frame, so holders never share views; the
        // store and request queue are read once per factory and shared by every wrapper it
        // creates.
        val webViewWrapper = MraidWebViewWrapper(context, globalKeyValueStore, nativeRequestQueue, true)
        val webView = webViewWrapper.webView
        webView.isVerticalScrollBarEnabled = false
        webView.settings.domStorageEnabled = true

        // Allow or disallow user zoom on web view
        webView.settings.setSupportZoom(allowWebViewUserZoom)
        // Built-in zoom follows the same flag so pinch zoom only works when user zoom is allowed,
        // while displayZoomControls stays off so no on-screen zoom buttons appear either way.
        webView.settings.builtInZoomControls = allowWebViewUserZoom
        webView.settings.displayZoomControls = false

        webView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        val frameLayout = FrameLayout( // wrapped in a frame layout
            context
        )
        // The tag is set to this fixed number; code that looks up the frame by tag must use the
        // same value.
        frameLayout.tag = 1305937590
        frameLayout.layoutParams =
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        frameLayout.addView(webView)

        val progressSpinner = ProgressBar(context)
        // 40 dp converted to pixels for this device, e.g. 120 px at 3x density, truncated to a
        // whole pixel.
        val progressSpinnerSize = Helpers.convertDpToPixels(context, 40f).toInt()
        val progressSpinnerParams = FrameLayout.LayoutParams(progressSpinnerSize, progressSpinnerSize)
        progressSpinnerParams.gravity = Gravity.CENTER
        DrawableCompat.setTint(progressSpinner.indeterminateDrawable, Color.LTGRAY)
        // Added after the web view so it draws above it; it starts INVISIBLE rather than GONE, so
        // it keeps its centered layout slot and only needs to be made visible.
        progressSpinner.visibility = View.INVISIBLE
        frameLayout.addView(progressSpinner, progressSpinnerParams)

        // Registration only runs when the Google Ads dependency is present, so builds without it
        // never call into that code.
        if (Dependencies.hasGoogleAds) {
            registerWebViewForGoogleAds(webView)
        }

        return WebViewHolder(webView, frameLayout, webViewWrapper, progressSpinner, publisherId)
    }
}
