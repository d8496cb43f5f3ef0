/*
 * Adapts the ads library's AdView to AdViewContainer. load and preload both go through loadAdView.
 * If an ad is already loaded, the callback runs at once. Otherwise the callback is stored and an
 * AdView is created, configured with this object as listener. onAdLoaded marks the ad loaded and
 * fires the stored callback once. getView returns null until then, and dispose resets everything
 * so the next load builds a new AdView.
 */
package fi.selbenix.maggio.library.ads

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import fi.selbenix.ads.Ad
import fi.selbenix.ads.AdView
import fi.selbenix.ads.SlotAdFlight
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.Helpers

class RichieAdView
constructor(
    private val context: Context,
    private val width: Int,
    private val height: Int,
    private val slotAdFlight: SlotAdFlight
) : AdViewContainer, AdView.Listener {

    private var isAdLoaded = false

    // Holds only the latest pending callback; a second load before onAdLoaded replaces the first.
    private var callback: (() -> Unit)? = null

    private var richieAdView: AdView? = null

    override fun preload(callback: () -> Unit) {
        loadAdView(callback)
    }

    private fun createAdView() {
        // The AdView is built once and reused while it is loading or loaded.
        if (richieAdView != null) {
            return
        }

        val adView = AdView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                Helpers.convertDpToPixels(context, this@RichieAdView.width).toInt(),
                Helpers.convertDpToPixels(context, this@RichieAdView.height).toInt()
            ).apply {
                gravity = Gravity.CENTER
            }
            // Registers this object as listener, so onAdLoaded arrives here.
            configure(slotAdFlight, this@RichieAdView)
        }

        richieAdView = adView
    }

    override fun didAppear() {
        richieAdView?.didAppear()
    }

    override fun didDisappear() {
        richieAdView?.didDisappear()
    }

    override fun dispose() {
        richieAdView?.dispose()
        // Cleared so the next load creates and configures a fresh AdView.
        richieAdView = null

        isAdLoaded = false

        callback = null
    }

    override fun getView(): View? {
        // Hides an unfinished ad, so a caller like BannerAdView adds nothing until the ad has
        // loaded.
        return if (isAdLoaded) richieAdView else null
    }

    override fun load(callback: () -> Unit) {
        loadAdView(callback)
    }

    override fun onAdLoaded(ad: Ad) {
        isAdLoaded = true

        callback?.invoke()
        // Cleared so the callback fires only once per load.
        callback = null
    }

    private fun loadAdView(callback: () -> Unit) {
        if (isAdLoaded) {
            callback()
            return
        }

        this.callback = callback

        createAdView()
    }
}
