/*
 * Hosts the downloaded-editions screen and exposes a scroll-to-top for the enclosing UI.
 * onCreateView inflates the binding, and onViewCreated then fetches the editions component from
 * Provider in a coroutine and builds the controller that drives the screen. If no component is
 * obtained, no controller is made and the inflated layout stays as it is. onDestroyView drops the
 * binding and the controller so neither outlives the view.
 */
package fi.selbenix.maggio.library.ui.editions.downloads

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.common.rx.valueResult
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.databinding.FragmentDownloadedEditionsBinding
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder
import fi.selbenix.maggio.library.util.UIUtils
import kotlinx.coroutines.launch

class DownloadedEditionsFragment : Fragment(), ScrollableFragment {

    private var controller: DownloadedEditionsController? = null

    private var binding: FragmentDownloadedEditionsBinding? = null

    /**
     * Read once from the shared holder when the fragment is created, not on each view creation.
     */
    private var localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    /**
     * The default view model creation extras are replaced with an empty set.
     */
    override fun getDefaultViewModelCreationExtras(): CreationExtras = CreationExtras.Empty

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentDownloadedEditionsBinding.inflate(inflater, container, false)
        // The binding was assigned on the line before, so the non-null assertion holds here.
        return binding?.root!!
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this, resetScroll passes a null recycler view to UIUtils.
        binding = null
        controller = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returns without building a controller when the fragment has no context or no binding.
        val context = context ?: return
        val binding = binding ?: return
        // This uses the view's lifecycle scope rather than the fragment's, so the controller and
        // its collectors last only for the view's lifetime.
        viewLifecycleOwner.lifecycleScope.launch {
            // A failed result, or one without a value, ends the coroutine and no controller is
            // created.
            val editionsStandalone = Provider.editionsStandalone.single.valueResult().getOrNull()
                ?.value
                    ?: return@launch
            controller = DownloadedEditionsController(
                context = context,
                binding = binding,
                editionsStandalone = editionsStandalone,
                lifecycleScope = viewLifecycleOwner.lifecycleScope,
                localeContext = localeContext,
            )
        }
    }

    override fun resetScroll() {
        UIUtils.scrollRecyclerViewToTop(binding?.recyclerView)
    }
}
