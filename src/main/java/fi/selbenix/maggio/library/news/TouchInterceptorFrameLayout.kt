/*
 * A frame layout that watches the touches passing to its children and lets a handler claim quick
 * taps, timed from press to release.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout

internal class TouchInterceptorFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Time of the last ACTION_DOWN, which each release is measured against.
     */
    private var startClickTime: Long = 0

    var tapHandler: (MotionEvent.() -> Boolean)? = null

    // A short down/up sequence counts as a tap and is handed to tapHandler
    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_DOWN) {
            startClickTime = System.currentTimeMillis()
        } else if (event?.action == MotionEvent.ACTION_UP) {
            val clickDuration: Long = System.currentTimeMillis() - startClickTime
            // The limit is three times the platform tap timeout, so slightly slower presses still
            // count as taps.
            if (clickDuration < ViewConfiguration.getTapTimeout() * 3) {
                // A true result intercepts the gesture from the children, while a missing handler
                // or a false result leaves it to them.
                return tapHandler?.invoke(event) ?: false
            }
        }
        return super.onInterceptTouchEvent(event)
    }
}
