/*
 * Hosts one tab of editions for a list of product tags. The tags and position are read from the
 * arguments that newInstance writes. After the view exists, it loads editionsStandalone in the
 * view's lifecycle scope and builds an EditionsProductController, which drives the binding from
 * then on. Scroll requests go to the controller or the recycler view. Binding and controller are
 * cleared in onDestroyView, so until a new view loads its controller, scrollToDisplayIssue does
 * nothing and its completion is never called.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.common.rx.valueResult
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.standalone.databinding.MFragmentEditionsProductBinding
import fi.selbenix.maggio.library.ui.IssueViewDisplayer
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.TabConfigEquality
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder
import fi.selbenix.maggio.library.util.UIUtils
import kotlinx.coroutines.launch

/**
 * Fragment displaying the editions of the given product tags.
 */
class EditionsProductFragment : Fragment(),
    TabConfigEquality,
    IssueViewDisplayer,
    ScrollableFragment {

    /**
     * Supplies no creation extras to view model factories in place of the fragment's defaults.
     */
    override fun getDefaultViewModelCreationExtras(): CreationExtras = CreationExtras.Empty

    private var binding: MFragmentEditionsProductBinding? = null
    private var controller: EditionsProductController? = null
    private val userProfile: UserProfile = Provider.static.userProfile
    private var localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private var productTags: List<String> = listOf()
    /**
     * Stays -1 only when arguments are missing, because Bundle.getInt returns 0 for an absent key.
     */
    private var position: Int = -1

    override fun getPosition(): Int = position

    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        // Matches only an equal list in the same order, so ["a","b"] does not match ["b","a"]; a
        // configuration without tags never matches.
        return productTags == (tabConfiguration.productTags?.toList() ?: return false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        productTags = arguments?.getStringArray(KEY_PRODUCT_TAG)?.toList() ?: listOf()
        position = arguments?.getInt(KEY_POSITION) ?: -1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = MFragmentEditionsProductBinding.inflate(inflater, container, false)
        // Kept so that onViewCreated and resetScroll can reach the views.
        binding.also { this.binding = it }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Both are dropped with the view, so neither outlives the views they refer to.
        binding = null
        controller = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A fragment that is no longer attached gets no controller.
        val context = context ?: return
        val binding = binding ?: return
        val uiConfiguration = userProfile.uiConfiguration
        val editionsDisplayConfig = userProfile.appConfig?.libraryEditionsDisplayConfig
        viewLifecycleOwner.lifecycleScope.launch {
            // If the lookup fails or holds no value, the coroutine ends without a controller and
            // the list stays unpopulated.
            val editionsStandalone = Provider.editionsStandalone.single.valueResult().getOrNull()
                ?.value
                ?: return@launch

            // Built inside the view lifecycle scope, so destroying the view before loading
            // finishes cancels this step; the controller receives the same scope.
            controller = EditionsProductController(
                context = context,
                editionsStandalone = editionsStandalone,
                lifecycleScope = viewLifecycleOwner.lifecycleScope,
                productTags = productTags,
                localeContext = localeContext,
                binding = binding,
                uiConfiguration = uiConfiguration,
                libraryEditionsDisplayConfig = editionsDisplayConfig,
            )
        }
    }

    override fun resetScroll() {
        // With no view, null is passed on.
        UIUtils.scrollRecyclerViewToTopWithCollapsibleSections(binding?.mRecyclerView)
    }

    override fun scrollToDisplayIssue(uuid: String, completion: () -> Any?) {
        // Without a controller, completion is never invoked.
        controller?.scrollToId(uuid) { completion() }
    }

    companion object {
        private const val KEY_PRODUCT_TAG = "productTag"
        private const val KEY_POSITION = "position"

        /**
         * Packs the tags and position into the arguments that onCreate reads back.
         */
        fun newInstance(productTags: Array<String>, position: Int): EditionsProductFragment {
            val args = Bundle()
            args.putStringArray(KEY_PRODUCT_TAG, productTags)
            args.putInt(KEY_POSITION, position)
            val fragment = EditionsProductFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
