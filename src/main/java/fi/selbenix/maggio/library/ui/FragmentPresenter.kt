/*
 * Shows fragments and plain views inside one container through the supplied FragmentManager.
 * presentFragment and pushFragment record back-stack entries, the first replacing the current
 * fragment and the second adding on top with slide animations, while presentModalFragment replaces
 * without an entry. popFragment and closeFragment undo them, and closeFragment then fires a
 * one-shot callback. A back-stack listener tells visible TabVisibility fragments they are visible
 * again once the stack empties, and showView and removeView attach arbitrary views to the same
 * container. After invalidate, every fragment method silently does nothing.
 */
package fi.selbenix.maggio.library.ui

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import fi.selbenix.common.Assertions
import fi.selbenix.common.privacypolicy.CmpPresentationHelper
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.maggio.library.standalone.R

class FragmentPresenter(private val containerViewId: Int,
                        private val containerView: ViewGroup,
                        fragmentManager: FragmentManager) : CmpPresentationHelper {
    /**
     * Nullable so invalidate can drop it, and each fragment method returns early once it is null.
     */
    private var fragmentManager: FragmentManager? = null
    private val onBackStackChangedListener: FragmentManager.OnBackStackChangedListener
    var closeCallback: (() -> Unit)? = null

    init {
        this.fragmentManager = fragmentManager

        // Only when the stack returns to empty, for example after popping the last pushed
        // fragment, do visible fragments implementing TabVisibility get
        // onTabVisibilityChanged(true).
        onBackStackChangedListener = FragmentManager.OnBackStackChangedListener {
            if (fragmentManager.backStackEntryCount == 0) {
                for (f in fragmentManager.fragments.filter { it.isVisible }) {
                    (f as? TabVisibility)?.onTabVisibilityChanged(true)
                }
            }
        }
        fragmentManager.addOnBackStackChangedListener(onBackStackChangedListener)
    }

    /**
     * True whenever the container has any child, whether a fragment's view or a view added by
     * showView.
     */
    val isPresentingFragment: Boolean
        get() = containerView.childCount > 0

    override fun showView(view: View) {
        Assertions.assertMainThread()

        // A view that already has a parent is left alone, since addView throws for a child that is
        // already attached.
        if (view.parent != null) {
            return
        }

        //Pin the view to the container fragments view: full screen, on top
        val layoutParams = ViewGroup.LayoutParams(0, 0)

        view.layoutParams = layoutParams
        view.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        view.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        view.bringToFront()
        view.requestLayout()

        containerView.addView(view)
    }

    override fun removeView(view: View) {
        Assertions.assertMainThread()

        // Views that are not attached are skipped.
        if (view.parent != null) {
            containerView.removeView(view)
        }
    }

    fun presentFragment(fragment: Fragment, tag: String) {
        Assertions.assertMainThread()

        val fm = fragmentManager ?: return

        fm.beginTransaction()
            .setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .replace(containerViewId, fragment, tag)
            .addToBackStack(tag)
            .commit()
    }

    fun presentModalFragment(fragment: Fragment, tag: String) {
        Assertions.assertMainThread()

        val fm = fragmentManager ?: return

        fm.beginTransaction()
            .setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .replace(containerViewId, fragment, tag)
            .commit()
    }

    /**
     * Adds on top of the current fragment rather than replacing it, so the lower fragment stays in
     * place; the four animations cover enter, exit, pop-enter and pop-exit.
     */
    fun pushFragment(fragment: Fragment, tag: String) {
        Assertions.assertMainThread()

        val fm = fragmentManager ?: return

        fm.beginTransaction()
            .setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .setCustomAnimations(fi.selbenix.maggio.library.standalone.R.anim.m_slide_fade_in_up,
                fi.selbenix.maggio.library.standalone.R.anim.m_fade_out,
                fi.selbenix.maggio.library.standalone.R.anim.m_fade_in,
                fi.selbenix.maggio.library.standalone.R.anim.m_slide_out_down)
            .add(containerViewId, fragment, tag)
            .addToBackStack(tag)
            .commit()
    }

    fun popFragment() {
        Assertions.assertMainThread()
        fragmentManager?.popBackStack()
    }

    fun closeFragment(fragment: Fragment) {
        Assertions.assertMainThread()

        val fm = fragmentManager ?: return
        // commitNow removes the fragment synchronously, so the callback below runs after it is
        // gone, and clearing the callback makes it fire only once.
        fm.beginTransaction()
            .setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
            .remove(fragment)
            .commitNow()
        closeCallback?.invoke()
        closeCallback = null
    }

    /**
     * Unregisters the back-stack listener and drops the manager; call this when the owner goes
     * away.
     */
    fun invalidate() {
        fragmentManager?.removeOnBackStackChangedListener(onBackStackChangedListener)
        fragmentManager = null
    }
}
