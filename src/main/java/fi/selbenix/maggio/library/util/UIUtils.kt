package fi.selbenix.maggio.library.util

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import fi.selbenix.common.Helpers
import kotlin.math.roundToInt

/**
 * View helpers shared by the library's screens.
 */
object UIUtils {
    @JvmStatic
    fun convertDpToPixels(context: Context, dp: Int): Int = Helpers.convertDpToPixels(context, dp).roundToInt()

    @JvmStatic
    fun scrollRecyclerViewToTop(recyclerView: RecyclerView?) {
        recyclerView?.scrollToPosition(0)
    }

    /**
     * Also brings the first section's header into view, which scrollToPosition may leave above
     * the top edge.
     */
    @JvmStatic
    fun scrollRecyclerViewToTopWithCollapsibleSections(recyclerView: RecyclerView?) {
        val layoutManager = recyclerView?.layoutManager as? LinearLayoutManager
        if (layoutManager != null) {
            layoutManager.scrollToPositionWithOffset(0, 0)
        } else {
            scrollRecyclerViewToTop(recyclerView)
        }
    }

    /**
     * Lets a bar inside an AppBarLayout scroll away with the content and come back on any scroll
     * up, snapping fully in or out when [snap] is set; a bar elsewhere is left as it is.
     */
    @JvmStatic
    fun enableHideBarOnScroll(bar: ViewGroup, enable: Boolean, snap: Boolean) {
        val params = bar.layoutParams as? AppBarLayout.LayoutParams ?: return
        params.scrollFlags = if (enable) {
            AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or
                (if (snap) AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP else 0)
        } else {
            0
        }
        bar.layoutParams = params
    }
}
