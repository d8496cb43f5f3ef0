package fi.selbenix.maggio.library.util

import android.content.Context
import android.os.Build
import android.view.Window
import android.view.WindowInsetsController
import android.view.ViewGroup
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import fi.selbenix.common.Helpers
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.UserProfile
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

    /**
     * Colours the status bar like the configured top bar, with dark icons over a light colour.
     */
    @JvmStatic
    fun setStatusBarColorFromAppconfig(window: Window, userProfile: UserProfile) {
        val color = (userProfile.appConfig?.topBarConfig?.backgroundColor ?: ColorGroup.defaultBackground)
            .colorForCurrentTheme(window.context)
        window.statusBarColor = color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            window.insetsController?.setSystemBarsAppearance(if (ColorUtils.calculateLuminance(color) > 0.5) light else 0, light)
        }
    }
}
