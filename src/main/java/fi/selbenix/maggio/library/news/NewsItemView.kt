package fi.selbenix.maggio.library.news

import android.content.Context
import android.widget.FrameLayout

/**
 * The view of one laid out item of a news list; the layout view provider fills it with the item's
 * views and takes them back when the view is released.
 */
class NewsItemView(context: Context) : FrameLayout(context) {
    /**
     * Clears what the previous item left on the view itself before it is released.
     */
    fun prepareForReuse() {
        // A reused view must not keep the previous item's click handling or faded alpha.
        setOnClickListener(null)
        isClickable = false
        alpha = 1f
    }
}
