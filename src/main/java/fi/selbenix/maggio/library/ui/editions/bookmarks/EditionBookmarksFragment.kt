/*
 * Hosts the bookmarks screen. It inflates the binding, then in the view lifecycle scope
 * asynchronously gets the bookmarks provider and builds the controller that does the wiring. The
 * controller exists only from that async step until onDestroyView. Because of that, the resume and
 * configuration callbacks reach it through safe calls and do nothing outside that window.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.common.rx.valueResult
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.EditionsInteractiveOpener
import fi.selbenix.maggio.library.standalone.databinding.FragmentEditionBookmarksBinding
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder
import fi.selbenix.maggio.library.util.UIUtils
import kotlinx.coroutines.launch

public class EditionBookmarksFragment : Fragment(), ScrollableFragment {

  /**
   * View models created for this fragment get no default creation extras.
   */
  override fun getDefaultViewModelCreationExtras(): CreationExtras = CreationExtras.Empty

  private var binding: FragmentEditionBookmarksBinding? = null

  /**
   * The locale context is read once, when the fragment instance is created.
   */
  private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
  private var controller: EditionBookmarksController? = null

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    controller?.onConfigurationChanged()
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View? {
    val binding = FragmentEditionBookmarksBinding.inflate(inflater, container, false)
      .also { binding = it }

    return binding.root
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Both are dropped with the view, and the controller's collectors end along with the view
    // lifecycle scope.
    binding = null
    controller = null
  }

  override fun onResume() {
    super.onResume()
    // On first display this can run before the async setup finishes; in that case the controller's
    // own setup does the first load.
    controller?.load()
  }

  override fun onViewCreated(
    view: View,
    savedInstanceState: Bundle?,
  ) {
    super.onViewCreated(view, savedInstanceState)
    // Returns early if the fragment is detached or the view was already destroyed.
    val context = context ?: return
    val binding = binding ?: return

    viewLifecycleOwner.lifecycleScope.launch {
      // If fetching the provider fails or yields no value, no controller is built and the screen
      // stays as inflated.
      val bookmarksProvider = Provider
        .asyncSingle { bookmarksProvider.single }
        .valueResult()
        .getOrNull()
        ?.value
        ?: return@launch
      val editionOpener = EditionsInteractiveOpener()
      EditionBookmarksController(
        context = context,
        binding = binding,
        bookmarksGateway = bookmarksProvider,
        bookmarksProvider = bookmarksProvider,
        localeContext = localeContext,
        editionOpener = editionOpener,
        scope = viewLifecycleOwner.lifecycleScope,
      ).also { controller = it }
    }
  }

  override fun resetScroll() {
    // After onDestroyView this passes null, because the binding has been cleared.
    UIUtils.scrollRecyclerViewToTop(binding?.recyclerView)
  }
}
