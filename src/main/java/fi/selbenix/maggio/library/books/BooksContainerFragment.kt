/*
 * Hosts the book library screen in a fragment. The tab identifiers given to create are stored in
 * the arguments and turned into Tab values, then passed with a top bar and a configuration built
 * from the user profile to a BookLibraryController, which draws the library into the inflated
 * layout. The controller comes through a wrapper, so every lifecycle call goes through its get
 * callback and does nothing when the value is empty. Per-view subscriptions live in disposeBag,
 * which is cleared with the view and disposed with the fragment.
 */
package fi.selbenix.maggio.library.books

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import fi.selbenix.booklibraryui.ActionBarProvider
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookLibraryUiConfiguration
import fi.selbenix.booklibraryui.Tab
import fi.selbenix.common.IntSize
import fi.selbenix.common.promise.ProviderSingleOptionalWrapper
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.databinding.MFragmentBooksBinding
import io.reactivex.disposables.CompositeDisposable

internal class BooksContainerFragment : Fragment(), TabVisibility {
    companion object {
        private const val KEY_TABS = "tabs"

        fun create(tabs: List<String>): BooksContainerFragment {
            val fragment = BooksContainerFragment()
            fragment.arguments = Bundle().apply {
                putStringArrayList(KEY_TABS, ArrayList(tabs))
            }
            return fragment
        }
    }

    /**
     * Evaluated on first use in onViewCreated, after create has set the arguments. Identifiers
     * mapped to null are dropped, and missing arguments give an empty list.
     */
    private val tabs: List<Tab> by lazy {
        arguments?.getStringArrayList(KEY_TABS)?.mapNotNull(::tabFromIdentifier) ?: emptyList()
    }

    private val bookLibraryController: ProviderSingleOptionalWrapper<BookLibraryController> =
        Provider.bookLibraryController
    private var binding: MFragmentBooksBinding? = null

    internal val userProfile: UserProfile = Provider.static.userProfile
    /**
     * onDestroyView clears it so the next view can reuse it, while onDestroy disposes it for good;
     * anything added after that is disposed at once.
     */
    internal val disposeBag = CompositeDisposable()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = MFragmentBooksBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroy() {
        disposeBag.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() {
        val activity = context as? Activity ?: return
        // The controller hears about the teardown before the subscriptions made in onViewCreated
        // are cleared.
        bookLibraryController.get {
            it.value?.onDestroyView(activity)
        }
        disposeBag.clear()
        super.onDestroyView()
    }

    override fun onTabVisibilityChanged(isVisible: Boolean) {
        bookLibraryController.get {
            it.value?.setLibraryVisible(isVisible)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = context as? Activity ?: return
        val binding = binding ?: return
        bookLibraryController.get { (optionalController) ->
            optionalController ?: return@get

            val topBarController = BooksTopBarController(
                context = activity,
                userProfile = userProfile,
            )

            // Only Settings clicks pass the filter. Each one reads the navigation coordinator at
            // click time and skips opening settings if it is null.
            topBarController.onButtonClicked
                .filter { it == ActionBarProvider.ButtonClick.Settings }
                .subscribeBy(onNext = { Provider.navigationCoordinator.value?.openSettings(activity) })
                .disposeIn(disposeBag)

            val detailViewConfig = userProfile.appConfig?.booksConfig?.detailView

            // initialTab uses tabs.first(), which throws if no identifier resolved to a Tab, so
            // create must get at least one recognised identifier.
            optionalController.showLibraryInView(
                activity = activity,
                container = binding.root,
                fragmentManager = childFragmentManager,
                tabs = tabs,
                initialTab = tabs.first(),
                configuration = BookLibraryUiConfiguration(
                    showBlurredBackground = detailViewConfig?.showBlurredBackground,
                    defaultCoverSize = detailViewConfig?.let { config ->
                        val width = config.defaultCoverWidth?.toInt()
                        val height = config.defaultCoverHeight?.toInt()
                        // Both sizes must be present and positive after toInt(): width 120 and
                        // height 180 give IntSize(120, 180), while width 120 with height 0 or no
                        // height gives null.
                        if (width != null && height != null && width > 0 && height > 0) IntSize(width, height) else null
                    },
                ),
                topBarController = topBarController,
            )
        }
    }
}
