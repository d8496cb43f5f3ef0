/*
 * Lets a swipe-to-refresh gesture start only when the attached scroll view sits at its top,
 * judging child scrollability from that view's vertical offset.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

public class SwipeRefreshLayoutScrollViewWrapper : SwipeRefreshLayout {
    public var scrollView: NestedScrollView? = null

    public constructor(context: Context) : this(context, null)

    public constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    public constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs)

    /**
     * With scrollView null the safe call gives null, which is not 0, so the child is reported as
     * able to scroll up.
     */
    override fun canChildScrollUp(): Boolean = scrollView?.scrollY != 0
}
