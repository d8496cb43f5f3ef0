/*
 * Hosts one tab's content in its own child fragment manager. create stores the root content
 * fragment in a field and the tab id in arguments. onCreateView places that root in the container,
 * and replaceFragment pushes later screens onto the child back stack. rootId keeps the commit id
 * of the first pushed transaction, so popToRoot can remove everything pushed after the root.
 * handleBackPressed routes back presses to visible TabFragments, which try their nested children
 * before popping their own stack.
 */
package fi.selbenix.common.ui.tabbar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.common.Assertions
import fi.selbenix.common.R

open class TabFragment : Fragment(), TabVisibility {
    private var rootId: Int? = null
    /**
     * The root is held only in this field, not in arguments, and onDestroy drops it.
     */
    private var fragment: Fragment? = null

    var tabId: Int? = null
        private set

    companion object {
        fun handleBackPressed(fragmentManager: FragmentManager): Boolean {
            Assertions.assertMainThread()

            // While the library is not visible, no fragment is asked to handle the press.
            if (!LibraryVisibilityTracker.isLibraryVisible) return false

            // any stops at the first visible TabFragment that handles the press, so one press pops
            // at most one stack.
            return fragmentManager.fragments
                .filterNotNull()
                .any { (it.isVisible && it is TabFragment) && it.onBackPressed() }
        }

        fun create(fragment: Fragment, tab: ITab): TabFragment {
            val tabFragment = TabFragment()
            tabFragment.fragment = fragment
            val arguments = Bundle()
            arguments.putInt("tab", tab.id)
            tabFragment.arguments = arguments
            return tabFragment
        }
    }

    // True if back press is handled internally
    fun onBackPressed(): Boolean {
        val fragmentManager = childFragmentManager

        // Nested TabFragments in this child manager get the press first.
        if (handleBackPressed(fragmentManager)) return true

        // This fragment pops its own stack only when userVisibleHint is set and an entry exists.
        if (userVisibleHint && fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack()
            return true
        }

        return false
    }

    override fun getDefaultViewModelCreationExtras(): CreationExtras {
        return CreationExtras.Empty
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getInt returns 0 if the arguments lack the key.
        tabId = arguments?.getInt("tab")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =
        inflater.inflate(R.layout.richie_tab_fragment, container, false).also {
            // The root is placed without a back-stack entry, so its commit returns -1 and does not
            // set rootId.
            fragment?.let { fragment -> replaceFragment(fragment, false) }
        }

    override fun onDestroy() {
        fragment = null
        super.onDestroy()
    }

    override fun onTabVisibilityChanged(isVisible: Boolean) {
        Assertions.assertMainThread()

        var childFragment: Fragment?
        try {
            // Reading fragments can throw before the child manager is usable, in which case the
            // stored root fragment is used instead.
            childFragment = childFragmentManager.fragments.firstOrNull()
        } catch (e: Exception) {
            childFragment = fragment
        }

        (childFragment as? TabVisibility)?.onTabVisibilityChanged(isVisible)

        // The child's onResume is called directly whenever the tab becomes visible.
        if (isVisible && childFragment != null) {
            childFragment.onResume()
        }
    }

    fun popToRoot() {
        Assertions.assertMainThread()

        val rootId = rootId ?: return
        // Popping inclusively from the first pushed entry removes every pushed screen and leaves
        // the root. rootId is cleared so that the next push becomes the new root.
        childFragmentManager.popBackStackImmediate(rootId, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        this.rootId = null
    }

    fun replaceFragment(fragment: Fragment, addToBackStack: Boolean) {
        Assertions.assertMainThread()

        val commitId = childFragmentManager.beginTransaction().apply {
            replace(R.id.tab_fragment_container, fragment, null)
            if (addToBackStack) {
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                addToBackStack(null)
            }
        }.commit()
        // Example: placing the root returns -1, which is ignored. A first push returns, say, 3, so
        // rootId becomes 3. A second push returns 4, and rootId stays 3.
        if (rootId == null && commitId >= 0) rootId = commitId
    }
}
