/*
 * A ViewPager whose touch handling catches any exception thrown by the base class, logs it, and
 * reports the event as unhandled instead of letting it propagate.
 */
package fi.selbenix.maggio.library.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager
import fi.selbenix.common.Log

class CustomViewPager : ViewPager {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Returning false on failure means the pager does not take over the gesture, so child views
     * keep receiving it.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.onInterceptTouchEvent(ev)
        } catch (exc: Exception) {
            Log.error(exc)
            false
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.onTouchEvent(ev)
        } catch (exc: Exception) {
            Log.error(exc)
            false
        }
    }
}
