/*
 * Turns raw touch events into View nested scrolling calls. A down starts a vertical nested scroll.
 * Each move lets the parent take part of the delta before the page scrolls by the rest, and up or
 * cancel ends it.
 */
package fi.selbenix.common.webview

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView

/**
 * A WebView that takes part in nested scrolling: vertical drags are first offered to the
 * scrolling parent (a collapsing bar, for example), and what is left over scrolls the page.
 */
open class NestedScrollWebView(context: Context) : WebView(context) {
    private var lastY = 0
    private val consumed = IntArray(2)
    private val offsetInWindow = IntArray(2)

    init {
        isNestedScrollingEnabled = true
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val y = event.y.toInt()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastY = y
                startNestedScroll(View.SCROLL_AXIS_VERTICAL)
            }
            MotionEvent.ACTION_MOVE -> {
                // Positive when the finger moves up.
                val deltaY = lastY - y
                lastY = y
                if (dispatchNestedPreScroll(0, deltaY, consumed, offsetInWindow)) {
                    lastY -= offsetInWindow[1]
                    // E.g. a 20 px drag with 15 taken by the parent leaves 5 for the page.
                    val remaining = deltaY - consumed[1]
                    val before = scrollY
                    if (remaining != 0) scrollBy(0, remaining)
                    val scrolled = scrollY - before
                    // Whatever the page could not scroll, such as past its end, goes back to the
                    // parent as unconsumed.
                    dispatchNestedScroll(0, scrolled, 0, remaining - scrolled, offsetInWindow)
                    return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> stopNestedScroll()
        }
        return super.onTouchEvent(event)
    }
}
