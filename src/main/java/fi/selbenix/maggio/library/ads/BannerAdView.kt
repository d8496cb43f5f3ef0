/*
 * Wraps one AdViewContainer in a full-width frame. When the container's callback fires from load
 * or preload, the ad's view is added as the only child. The child's height is reported through
 * heightChangeListener. Attach, detach and scroll events check whether the ad is on screen, and
 * only changes are passed on as didAppear/didDisappear. dispose and invalidateBanner both clear
 * the view and container, but only dispose reports a height of 0.
 */
package fi.selbenix.maggio.library.ads

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.n3k.removeFromParent
import fi.selbenix.maggio.library.standalone.R

@SuppressLint("ViewConstructor")
public class BannerAdView
public constructor(
        context: Context,
        private val adViewContainer: AdViewContainer
) : FrameLayout(context), ViewTreeObserver.OnScrollChangedListener {

    // Called with the child's height on its first layout and on each change, and with 0 from
    // dispose.
    public var heightChangeListener: ((Int) -> Unit)? = null

    // Last visibility sent to the container; it starts false, so the first on-screen check sends
    // didAppear.
    private var previousVisibilityStatus = false

    // Kept so it can be removed before a new one is added; a reused view does not then collect
    // duplicate listeners.
    private var onLayoutChangeListener: View.OnLayoutChangeListener? = null

    init {
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun addAdViewAsSubviewIfPossible() {
        // Both load and preload can fire this callback, so only the first call adds a child.
        if (childCount == 0) {
            // A null view means the container has no loaded ad yet; nothing changes.
            val view = adViewContainer.getView() ?: return
            val height = view.layoutParams?.height ?: 0
            // Bottom spacing is added only if the ad will take space. A laid-out height over 1px,
            // a layout height over 1, or WRAP_CONTENT counts; a layout height of 1 with measured
            // height 0 gets no padding.
            if (view.height > 1 || height > 1 || height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                setPadding(
                        0,
                        0,
                        0,
                        context.resources.getDimensionPixelSize(R.dimen.m_list_news_vertical_spacing)
                )
            }

            onLayoutChangeListener?.let {
                view.removeOnLayoutChangeListener(it)
            }

            onLayoutChangeListener = object : View.OnLayoutChangeListener {
                private var firstPass = true // The height is reported on the first layout pass even if it did not change.

                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    val height = bottom - top
                    // Example: on the first pass with height 250, 250 is reported; a later pass at
                    // 250 reports nothing; a pass at 300 reports 300.
                    if (height != oldBottom - oldTop || firstPass) {
                        firstPass = false
                        heightChangeListener?.invoke(height)
                    }
                }
            }.also {
                view.addOnLayoutChangeListener(it)
            }

            // A view can have only one parent, and addView throws if it already has one.
            if (view.parent != null) {
                Log.warn { "view already has a parent, removing it" }
                view.removeFromParent()
            }

            addView(view)
        }
    }

    private fun forwardVisibilityState() {
        if (childCount == 0) {
            return
        }

        // getGlobalVisibleRect is false when the ad is scrolled fully off screen or detached.
        val currentVisibilityStatus = isAdVisible()
        if (currentVisibilityStatus == previousVisibilityStatus) {
            return
        }

        if (currentVisibilityStatus) {
            adViewContainer.didAppear()
        } else {
            adViewContainer.didDisappear()
        }

        previousVisibilityStatus = currentVisibilityStatus
    }

    private fun isAdVisible(): Boolean {
        val view = adViewContainer.getView()
        return view?.getGlobalVisibleRect(Rect()) ?: false
    }

    public fun dispose() {
        adViewContainer.dispose()

        // Padding is cleared too, so an empty banner takes no space.
        setPadding(0, 0, 0, 0)
        removeAllViews()
        previousVisibilityStatus = false

        // Lets the observer collapse the space the ad used.
        heightChangeListener?.invoke(0)
    }

    // Clears the banner without notifying observers of height of 0
    public fun invalidateBanner() {
        adViewContainer.dispose()

        setPadding(0, 0, 0, 0)
        removeAllViews()
        previousVisibilityStatus = false
    }

    public fun isInAVisiblePosition(): Boolean {
        // True whenever the banner has a parent, even if it is scrolled off screen.
        return parent != null
    }

    public fun load() {
        adViewContainer.load(::addAdViewAsSubviewIfPossible)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The scroll listener lives only while attached, and each attach rechecks visibility.
        viewTreeObserver.addOnScrollChangedListener(this)
        forwardVisibilityState()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        viewTreeObserver.removeOnScrollChangedListener(this)
        // After detach the ad is no longer visible, so a previously visible ad gets didDisappear.
        forwardVisibilityState()
    }

    override fun onScrollChanged() {
        forwardVisibilityState()
    }

    public fun preload() {
        adViewContainer.preload(::addAdViewAsSubviewIfPossible)
    }
}
