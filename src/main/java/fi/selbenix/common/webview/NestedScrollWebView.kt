package fi.selbenix.common.webview

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView

/**
 * A WebView that offers its vertical drags to a nested-scrolling parent (e.g. a collapsing top bar)
 * before scrolling its own page.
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
                val deltaY = lastY - y
                if (dispatchNestedPreScroll(0, deltaY, consumed, offsetInWindow)) {
                    event.offsetLocation(0f, offsetInWindow[1].toFloat())
                }
                lastY = y - offsetInWindow[1]
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> stopNestedScroll()
        }
        return super.onTouchEvent(event)
    }
}
