/*
 * A view group that passes layout changes and touch-downs on to callbacks. The layout callback
 * runs only when the size or position changed. A touch-down runs the focus callback, and the event
 * is always returned as unconsumed.
 */
package fi.selbenix.maggio.reader.crosswords

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.ViewGroup

@SuppressLint("ViewConstructor")
internal class PuzzlesViewContainer(context: Context, private val onLayoutCallback: () -> Unit, private val onFocusReceived: () -> Unit): ViewGroup(context) {
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (changed) {
            onLayoutCallback()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Only the touch-down reaches this view, as it is left unconsumed.
        if (event != null && event.action == MotionEvent.ACTION_DOWN)
            onFocusReceived()

        return false
    }
}
