package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.AppBarLayout.ScrollingViewBehavior

/**
 * A configurable [ScrollingViewBehavior] that allows for optional configuring of a child view
 *
 * @param viewToConfigure optional view to configure; when set, only this child triggers [hideBarOnScrollBehaviorBlock]
 * @param hideBarOnScrollBehaviorBlock invoked with the [AppBarLayout] dependency whenever it changes
 */
public class ConfigurableScrollingViewBehavior(
    context: Context,
    attrs: AttributeSet? = null,
    private val viewToConfigure: View? = null,
    private val hideBarOnScrollBehaviorBlock: ((dependency: View) -> Unit)? = null
) : ScrollingViewBehavior(
    context, attrs
) {

    /**
     * The block runs only when the dependency is an AppBarLayout and either no viewToConfigure is
     * set or the child is that view; the superclass positions the child in both branches.
     */
    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
        val isNotAppBar = dependency !is AppBarLayout
        val shouldConfigure = viewToConfigure == null || child == viewToConfigure

        if (isNotAppBar || !shouldConfigure) {
            super.onDependentViewChanged(parent, child, dependency)
        } else {
            hideBarOnScrollBehaviorBlock?.invoke(dependency)
            super.onDependentViewChanged(parent, child, dependency)
        }
        // Returning false tells CoordinatorLayout the child's size or position was not reported as
        // changed here.
        return false
    }
}
