/*
 * Shows a news search field above a news list. Submitted queries go to a SearchNewsInteractor, and
 * its content stream pushes each result feed into a News3000ListController. The interactor is
 * created in onCreate, but the controller is only built after the view is posted. Any result that
 * arrives before then skips the list and is only stored in currentFeed. The query and last feed
 * live in companion fields, so a recreated view can restore them. Subscriptions tied to the
 * interactor go in disposeBag and end in onDestroy; those tied to the controller go in
 * viewDisposeBag and end in onDestroyView.
 */
package fi.selbenix.maggio.library.news

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.runIfInternet
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.TabGroupConfigProvider
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder
import io.reactivex.disposables.CompositeDisposable

class SearchNewsFragment : Fragment(), TabVisibility, ComponentCallbacks2 {

    companion object {

        /**
         * Bundle keys that create writes and onCreate and onCreateView read back.
         */
        private const val URL_SEARCH_TEMPLATE = "URL_SEARCH_TEMPLATE"
        private const val TOOLBAR_TINT_COLOR_KEY = "TOOLBAR_TINT_COLOR_KEY"
        private const val TAB_GROUP_NAME_KEY = "TAB_GROUP_NAME_KEY"
        private const val SHOW_CLOSE_BUTTON_KEY = "SHOW_CLOSE_BUTTON_KEY"

        /**
         * Shared by every instance in the process, so it outlives a single fragment. Only
         * non-empty text changes and submits write it; emptying the field leaves the old value.
         */
        private var currentQuery: String = ""
        /**
         * Last feed delivered by the interactor; used to restore the list on a new view and to
         * leave the loading state after a refresh or article open.
         */
        private var currentFeed: NewsFeed? = null

        /**
         * Optional arguments are only put when non-null, so a missing showCloseButton later reads
         * as false and a missing tint falls back to the default foreground.
         */
        fun create(
            urlSearchTemplate: String,
            tabGroupName: String,
            showCloseButton: Boolean? = null,
            toolbarTintColor: ColorGroup? = null,
        ): SearchNewsFragment {
            return SearchNewsFragment().apply {
                arguments =
                    Bundle()
                        .apply {
                            putString(URL_SEARCH_TEMPLATE, urlSearchTemplate)
                            putString(TAB_GROUP_NAME_KEY, tabGroupName)
                            if (showCloseButton != null) {
                                putBoolean(SHOW_CLOSE_BUTTON_KEY, showCloseButton)
                            }
                            if (toolbarTintColor != null) {
                                putParcelable(TOOLBAR_TINT_COLOR_KEY, toolbarTintColor)
                            }
                        }
            }
        }
    }

    /**
     * Lives from onCreate to onDestroy and holds the interactor subscription.
     */
    private val disposeBag = CompositeDisposable()
    /**
     * Lives for one view and holds the controller's refresh and external URL subscriptions.
     */
    private val viewDisposeBag = CompositeDisposable()

    private val userProfile: UserProfile = Provider.static.userProfile
    private var newsListViewController: News3000ListController? = null

    private var searchView: SearchView? = null

    internal var interactor: SearchNewsInteractor? = null
    private var tabGroupConfig: TabGroupConfig? = null
    private var tabGroupId: String? = null
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    /**
     * Returns without a controller when there is no activity or no news tab with a feed config;
     * every later newsListViewController?. call then does nothing.
     */
    private fun configureListController(view: View) {
        val hostActivity: FragmentActivity = activity ?: return
        val tabConfigurations: Array<TabConfiguration>? = userProfile.tabConfigurations
        val newsTabConfig: TabConfiguration? = tabConfigurations?.firstOrNull { it.isNewsTab }
        val feedConfig = newsTabConfig?.newsFeedConfig ?: return

        // Example: with no searchFeedId and the tab group argument "sports", the id is "sports";
        // "search" is used only when all three are null.
        val searchFeedId =
            tabGroupConfig?.searchFeedId ?: tabGroupId ?: tabGroupConfig?.name ?: "search"

        val newsListViewController: News3000ListController =
            News3000ListController(
                activity = hostActivity,
                userProfile = userProfile,
                feedConfiguration = feedConfig,
                section = "search",
                groupId = tabGroupConfig?.name,
                id = searchFeedId,
                view = view,
                feedUrl = null,
                articleOpener = { article ->
                    this@SearchNewsFragment.newsListViewController?.setViewModel(ViewModel.newLoadingViewModel())
                    Provider.newsArticleOpenerFactory.value
                        ?.newArticleOpener()
                        ?.openRemoteArticle(article, NavigationSource.SectionFront("search")) {
                            // The opener callback swaps the loading view set just above back to
                            // the last loaded feed.
                            this@SearchNewsFragment.newsListViewController?.setViewModel(
                                ViewModel.newLoadedViewModel(currentFeed)
                            )
                        }
                },
                bannerAdViewProvider = null,
            )
        // A pull-to-refresh re-runs currentQuery when online; offline it drops the spinner by
        // showing currentFeed again.
        newsListViewController.requestFeedRefreshObservable.subscribeBy {
            runIfInternet(
                context,
                run = {
                    this.newsListViewController?.setViewModel(ViewModel.newLoadingViewModel())
                    interactor?.update(currentQuery)
                },
                runElse = {
                    this.newsListViewController?.setViewModel(ViewModel.newLoadedViewModel(currentFeed))
                },
            )
        }.disposeIn(viewDisposeBag)

        this.newsListViewController = newsListViewController

        // Starts from an empty loaded state, so a fresh view shows no results until a feed is
        // restored or a search is run.
        newsListViewController.setViewModel(ViewModel.newLoadedViewModel(null))

        // Restores only when both a feed and a query exist, e.g. after the view is rebuilt
        // following a search.
        if (currentFeed != null && currentQuery.isNotEmpty()) {
            newsListViewController.onFeedUpdated(currentFeed) // restore last feed
        }
        // Paired with viewDidDisappear in onDestroy.
        newsListViewController.viewDidAppear()

        setInactiveColor()

        // Links the list asks to open outside the app go to the external browser, skipped if the
        // fragment has no context.
        newsListViewController.externalUrlOpenObservable.subscribeBy { url ->
            val context = context
            if (context != null) {
                CommonIntentLauncher.openUrlInExternalBrowser(url.toString(), context)
            }
        }.disposeIn(viewDisposeBag)
    }

    /**
     * Attaches the query listener and returns the same SearchView so onCreateView can keep it.
     */
    private fun configureSearchView(searchView: SearchView): SearchView {
        customizeSearchView(searchView)

        searchView.setOnQueryTextListener(
            object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String): Boolean {
                    // Clearing the text empties the list and returns true to mark it handled;
                    // non-empty text only records the query and returns false, leaving the default
                    // SearchView handling.
                    return if (newText.isEmpty()) {
                        newsListViewController?.onFeedUpdated(NewsFeedParser.emptyFeed())
                        newsListViewController?.setViewModel(ViewModel.newLoadedViewModel(null))
                        setInactiveColor()
                        newsListViewController?.scrollToTop()
                        true
                    } else {
                        currentQuery = newText
                        false
                    }
                }

                // Shows loading before asking the interactor, so the spinner stays until
                // getContentAvailable emits; returning true stops SearchView's default submit
                // handling.
                override fun onQueryTextSubmit(query: String): Boolean {
                    newsListViewController?.setViewModel(ViewModel.newLoadingViewModel())
                    interactor?.update(query)

                    searchView.clearFocus()
                    currentQuery = query
                    return true
                }
            }
        )
        return searchView
    }

    private fun customizeSearchView(searchView: SearchView) {
        searchView.isSubmitButtonEnabled = true
        searchView.queryHint = localeContext.getString(R.string.ui_news_search_hint)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Registering with the context routes onConfigurationChanged and onTrimMemory to this
        // fragment; onDetach undoes it.
        context.registerComponentCallbacks(this)
    }

    override fun onDetach() {
        // Must run before super.onDetach, since requireContext throws once the fragment is
        // detached.
        requireContext().unregisterComponentCallbacks(this)
        super.onDetach()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        newsListViewController?.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The config comes from an async provider and stays null if that provider is not ready
        // yet.
        tabGroupConfig = arguments?.getString(TAB_GROUP_NAME_KEY)?.let { getTabGroupConfigProvider()?.getGroupConfig(it) }
        tabGroupId = arguments?.getString(TAB_GROUP_NAME_KEY)

        // Without a URL template no interactor is made, so submits and refreshes only show the
        // loading state.
        arguments?.let { newArgs ->
            newArgs.getString(URL_SEARCH_TEMPLATE)?.let { urlSearchTemplate ->
                val interactor = SearchNewsInteractor(urlSearchTemplate, tabGroupConfig?.searchFeedId)

                interactor.getContentAvailable().subscribeBy {
                    val feed = it.feed

                    newsListViewController?.setViewModel(ViewModel.newLoadedViewModel(feed))
                    newsListViewController?.onFeedUpdated(feed)
                    newsListViewController?.scrollToTop()

                    // Only a non-null feed with an empty items list counts as no results. A null
                    // feed or null items shows the active color and no toast.
                    if (feed != null && feed.items != null && feed.items!!.isEmpty()) {
                        setInactiveColor()
                        showEmptyResultsToast()
                    } else setActiveColor()

                    // Stored after the list is updated so refresh and article callbacks fall back
                    // to this feed.
                    currentFeed = feed
                }.disposeIn(disposeBag)

                this.interactor = interactor
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Deferred with post, so the controller is built only after onCreateView returns and the
        // view is queued; results arriving earlier are not shown.
        view.post { configureListController(view) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val layoutResourceId: Int = R.layout.m_fragment_search_news
        val view: View = inflater.inflate(layoutResourceId, container, false)
        val searchNewsSearchView: SearchView? =
            view.findViewById(R.id.m_search_news_search_view)
        val closeButton: Button? = view.findViewById(R.id.m_search_close_button)
        val toolbar: View = view.findViewById(R.id.m_search_toolbar)
        toolbar.setBackgroundColor(ColorGroup.defaultBackground.colorForCurrentTheme(context))
        view.setBackgroundColor(ColorGroup.defaultBackground.colorForCurrentTheme(context))
        // Puts the last query back in the field without submitting it.
        searchNewsSearchView?.setQuery(currentQuery, false)

        // The layout must contain the search view, or this throws.
        this.searchView = configureSearchView(searchNewsSearchView!!)

        arguments?.let { newArgs ->
            val showCloseButton: Boolean = newArgs.getBoolean(SHOW_CLOSE_BUTTON_KEY)

            closeButton?.visibility = if (showCloseButton) View.VISIBLE else View.GONE
        }

        val tintColor: ColorGroup? =
            arguments?.let { newArgs ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    newArgs.getParcelable(TOOLBAR_TINT_COLOR_KEY, ColorGroup::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    newArgs.getParcelable(TOOLBAR_TINT_COLOR_KEY) as? ColorGroup
                }
            }
        // Uses the tint passed to create when present, otherwise the default foreground color.
        if (tintColor != null && closeButton != null) {
            closeButton.setTextColor(tintColor.colorForCurrentTheme(context))
        } else {
            closeButton?.setTextColor(
                ColorGroup.defaultForeground.colorForCurrentTheme(context)
            )
        }

        closeButton?.setOnClickListener {
            Provider.fragmentPresenter
                .last { presenter -> presenter?.popFragment() }
        }
        closeButton?.text = localeContext.getString(R.string.ui_close_button)

        return view
    }

    override fun onDestroyView() {
        searchView = null
        // Only the view's subscriptions are cleared here; the interactor subscription made in
        // onCreate stays until onDestroy.
        viewDisposeBag.clear()
        super.onDestroyView()
    }

    /**
     * Clearing disposeBag here ends the interactor subscription, so results stop updating the list
     * and currentFeed.
     */
    override fun onDestroy() {
        searchView?.clearFocus()
        newsListViewController?.viewDidDisappear()
        disposeBag.clear()
        super.onDestroy()
    }

    /**
     * Memory trim events are received through the registered callbacks but ignored.
     */
    override fun onTrimMemory(level: Int) {}

    /**
     * When the tab becomes visible with no query anywhere, collapsing and then expanding the
     * search view reopens the field.
     */
    override fun onTabVisibilityChanged(visible: Boolean) {
        if (visible && searchView?.query?.length == 0 && currentQuery.isEmpty()) {
            searchView?.isIconified = true
            searchView?.isIconified = false
        }
    }

    // Shows a centered toast telling that the search returned no results
    private fun showEmptyResultsToast() {
        val text: String = LocaleContextHolder.INSTANCE.localeContext.getString(R.string.ui_news_search_empty_result)
        val duration: Int = Toast.LENGTH_LONG
        val toast: Toast = Toast.makeText(activity, text, duration)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    /**
     * Null when the async provider or its config provider is not available.
     */
    private fun getTabGroupConfigProvider(): TabGroupConfigProvider? =
        Provider.async?.tabGroupConfigProvider?.get()

    /**
     * Theme background, used when a search returned results.
     */
    private fun setActiveColor() {
        newsListViewController?.setBackgroundColor(
            ColorGroup.defaultBackground.colorForCurrentTheme(context)
        )
    }

    /**
     * Library background, used for empty or cleared results; skipped without a context.
     */
    private fun setInactiveColor() {
        context?.let {
            newsListViewController?.setBackgroundColor(
                ContextCompat.getColor(it, R.color.m_library_background)
            )
        }
    }

    /**
     * Returns no creation extras for view models created with this fragment's default factory.
     */
    override fun getDefaultViewModelCreationExtras(): CreationExtras {
        return CreationExtras.Empty
    }
}
