/*
 * Shows one local-news tab group, as either a news list built from the user's chosen local feed
 * ids or an editor for choosing them. onCreate resolves the tab group config from the arguments,
 * starts an article HTTP server and sets up a feed interactor. onCreateView binds the toolbar and
 * builds the editor presenter, and a posted updateViews then picks the editor or the list. Feed
 * updates go from the interactor to onUpdateContent, which records the current tabs and hands the
 * feed to the list controller on the UI thread. The editor-visible flag sits in the companion
 * object, so every instance shares it.
 */
package fi.selbenix.maggio.library.localnews

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UpdateNewsFeedsNotifier
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.model.CurrentTabListHolder
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.TabGroupConfigProvider
import fi.selbenix.maggio.library.news.News3000ListController
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MLocalN3kContainerBinding
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.Executors

class LocalNews3000Fragment : Fragment(),
    LocalNewsEditorPresenter.Listener,
    View.OnClickListener,
    LocalNewsFeedInteractor.LocalNewsFeedInteractorListener,
    UpdateNewsFeedsNotifier.UpdateNewsFeedsNotifierListener,
    ComponentCallbacks2 {

    private var container: FrameLayout? = null
    private var interactor: LocalNewsFeedInteractor? = null
    private var httpServer: NewsArticleHttpServer? = null
    private var localNewsEditorPresenter: LocalNewsEditorPresenter? = null
    private var localNewsFeedIdListManager: LocalNewsFeedIdListManager = Provider.static.localNewsFeedIdListManager
    private var disposeBag = CompositeDisposable()
    private var localNewsListViewController: News3000ListController? = null
    private var localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private var rootView: View? = null
    private var editButton: Button? = null
    private var title: TextView? = null
    /**
     * Set from the same argument as the config. It keys CurrentTabListHolder and names the list
     * controller, and it stays null when no arguments were given.
     */
    private var tabGroupId: String? = null
    private var tabGroupConfig: TabGroupConfig? = null
    private var userProfile: UserProfile = Provider.static.userProfile
    private var uiConfiguration: UiConfiguration = userProfile.getUIConfiguration()
    private val updateNewsFeedsNotifier: UpdateNewsFeedsNotifier = UpdateNewsFeedsNotifier

    override fun onAttach(context: Context) {
        super.onAttach(context)
        context.registerComponentCallbacks(this)
    }

    override fun onTrimMemory(level: Int) {}

    companion object {
        /**
         * A single flag for all instances, which outlives view recreation. showEditor sets it and
         * only onCloseButtonClicked clears it, so a rebuilt view reopens the editor if it was
         * open.
         */
        private var isEditorVisible = false
        private const val TAB_GROUP_NAME_KEY = "TAB_GROUP_NAME_KEY"

        /**
         * onCreate reads the name stored here twice: once to look up the group config and once as
         * tabGroupId.
         */
        fun create(tabGroupName: String): LocalNews3000Fragment {
            val fragment = LocalNews3000Fragment()
            val args = Bundle()
            args.putString(TAB_GROUP_NAME_KEY, tabGroupName)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        // tabGroupConfig stays null if the key is missing, if Provider.async is null or if the
        // provider has no such group. In that case no interactor or editor presenter is ever
        // created.
        tabGroupConfig = arguments?.getString(TAB_GROUP_NAME_KEY)?.let { getTabGroupConfigProvider()?.getGroupConfig(it) }

        // If there is no factory or it has no mraid provider, a lambda that always yields null is
        // used instead.
        val mraidFileProvider = NewsFeedProviderFactoryHolder.factory?.mraidFileProvider
            ?: { null }
        // The assets dir is read through a lambda on each request, so it follows whichever asset
        // pack is current. The server is created here, before onCreateView, so the httpServer!!
        // passed to the presenter there is non-null.
        httpServer = NewsArticleHttpServer(
            { AssetPackHolder.assetPack?.assetsDir },
            mraidFileProvider,
            Executors.newSingleThreadScheduledExecutor(),
            ExecutorPool.cpuExecutor
        )
        httpServer?.start()

        tabGroupConfig?.let {
            interactor = LocalNewsFeedInteractor(it)
            interactor?.addListener(this)
        }

        tabGroupId = arguments?.getString(TAB_GROUP_NAME_KEY)

        // Added here and removed in onDestroy, so feedsUpdated can reach this fragment only while
        // it exists.
        updateNewsFeedsNotifier.addListener(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding = MLocalN3kContainerBinding.inflate(inflater, container, false)
        this.container = binding.mLocalNewsContent
        editButton = binding.localNewsToolbar.mLocalNewsEditButton
        title = binding.localNewsToolbar.mLocalNewsTitle
        editButton?.setText(localeContext.getString(R.string.ui_local_news_edit_button))
        title?.text = tabGroupConfig?.name ?: ""
        editButton?.setOnClickListener(this)
        // Without a config the presenter stays null. Clicking edit then only greys the button and
        // sets the shared flag.
        if (tabGroupConfig != null) {
            localNewsEditorPresenter = LocalNewsEditorPresenter(
                tabGroupConfig!!,
                httpServer!!,
                this.container!!,
                AssetPackHtmlProvider
            )
        } else {
            Log.error("Tab group config not set")
        }
        localNewsEditorPresenter?.setListener(this)
        rootView = binding.root
        return binding.getRoot()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Posting defers the choice between editor and list until a later pass of the main looper,
        // after onViewCreated has returned.
        view.post {
            updateViews()
        }
    }

    /**
     * ViewModels created through this fragment's default factory receive no creation extras.
     */
    override fun getDefaultViewModelCreationExtras(): CreationExtras {
        return CreationExtras.Empty
    }

    override fun onDestroy() {
        super.onDestroy()
        updateNewsFeedsNotifier.removeListener(this)
        httpServer?.stop()
    }

    /**
     * The controller is told it disappeared before it is destroyed. Nulling it makes the next
     * showNews build a fresh one for the new view. Clearing disposeBag stops the old controller's
     * refresh and URL subscriptions.
     */
    override fun onDestroyView() {
        localNewsListViewController?.viewDidDisappear()
        localNewsListViewController?.onDestroyView()
        localNewsListViewController = null
        disposeBag.clear()
        container = null
        editButton = null
        title = null
        super.onDestroyView()
    }

    override fun onDetach() {
        // This pairs with the registration in onAttach, and it runs before super.onDetach so the
        // context is still available.
        requireContext().unregisterComponentCallbacks(this)
        super.onDetach()
    }

    override fun onClick(v: View) {
        showEditor()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        localNewsListViewController?.onConfigurationChanged(newConfig)
    }

    /**
     * Each notifier signal turns into a fresh interactor fetch, which later reports back through
     * onUpdateContent.
     */
    override fun feedsUpdated() {
        interactor?.update()
    }

    private fun disableEditButton() {
        editButton?.isEnabled = false
        editButton?.setTextColor(Color.LTGRAY)
    }

    private fun enableEditButton() {
        editButton?.isEnabled = true
        // If no accent color is configured, the text keeps the light gray that disableEditButton
        // set.
        val colorAccent = uiConfiguration.colorsConfiguration.colorAccent
        if (colorAccent != null) {
            editButton?.setTextColor(colorAccent.colorForCurrentTheme(editButton?.getContext()))
        }
    }

    /**
     * storeCurrentTabStatus runs on the thread the interactor calls from. Only the controller
     * update is posted to the UI thread, and it is dropped when the fragment has no activity.
     */
    override fun onUpdateContent(feed: NewsFeed) {
        storeCurrentTabStatus()
        activity?.runOnUiThread {
            localNewsListViewController?.onFeedUpdated(feed)
        }
    }

    override fun onFailUpdatingContent(e: Exception) {}

    /**
     * For example, ids {a, c} and profile tabs a, b, c store the array [a, c] under tabGroupId. If
     * the profile returns no tab list, an empty array is stored. Nothing is stored while
     * tabGroupId is null.
     */
    private fun storeCurrentTabStatus() {
        tabGroupId?.let { tabGroupId ->
            val currentTabIds = localNewsFeedIdListManager.getIds()
            val tabConfigs = userProfile.getTabConfigurations()?.filter { tabConfig ->
                currentTabIds.contains(tabConfig.getIdentifier())
            } ?: emptyList()
            val state = tabConfigs.toTypedArray()
            CurrentTabListHolder.tabsConfiguration[tabGroupId] = state
        }
    }

    /**
     * The old editor is disposed first, so only the chosen screen remains. The editor wins while
     * the flag is set or no feed ids exist. shouldScrollToTop comes from the editor's close
     * callback and forces a refetch with a refreshing state.
     */
    private fun updateViews(shouldScrollToTop: Boolean = false) {
        removeEditor()
        if (isEditorVisible) {
            showEditor()
        } else if (localNewsFeedIdListManager.getIds().isEmpty()) {
            showEditor()
        } else {
            showNews()
        }
        if (shouldScrollToTop) {
            interactor?.update()
            localNewsListViewController?.setViewModel(ViewModel.newRefreshingViewModel(null))
            localNewsListViewController?.scrollToTop()
        }
    }

    private fun showNews() {
        enableEditButton()
        // The list controller is built only once per view; later calls only re-enable the edit
        // button.
        if (localNewsListViewController == null) {
            // Each early return leaves the controller null, so a later showNews tries again.
            val activity = activity ?: return // context's activity was null, abort

            val localNewsIds = localNewsFeedIdListManager.getIds()
            // Only the first profile tab whose identifier is among the local ids supplies the feed
            // config.
            val tabConfig = userProfile.getTabConfigurations()?.firstOrNull { it.getIdentifier() in localNewsIds } ?: return // failed to find config of local news feeds
            val newsFeedsConfig = tabConfig.newsFeedConfig ?: return // feeds not configured
            val containerView = rootView ?: return // content view was null, abort
            // When there is no tabGroupId, the literal "local" is used as the identifier.
            val controller = News3000ListController(activity,
                userProfile,
                newsFeedsConfig,
                tabGroupId ?: "local",
                tabGroupId,
                "id = \"${tabGroupId ?: "local"}",
                containerView,
                null,
                null,
                false,
                tabGroupConfig?.name,
                false,
                null,
                null)

            // The subscriptions go into disposeBag, which is cleared in onDestroyView together with
            // the controller.
            controller.requestFeedRefreshObservable.subscribeBy {
                interactor?.update()
            }.disposeIn(disposeBag)
            localNewsListViewController = controller

            // The list starts in a refreshing state while interactor.update fetches. The fetched
            // feed then arrives through onUpdateContent.
            controller.setViewModel(ViewModel.newRefreshingViewModel(null))
            controller.viewDidAppear()

            interactor?.update()
            controller.externalUrlOpenObservable.subscribeBy { url ->
                context?.let {
                    CommonIntentLauncher.openUrlInExternalBrowser(url.toString(), it)
                }
            }.disposeIn(disposeBag)
        }
    }

    private fun removeEditor() {
        localNewsEditorPresenter?.dispose()
    }

    private fun showEditor() {
        disableEditButton()
        isEditorVisible = true
        // With no ids the editor opens on the empty-list screen; otherwise it opens on the normal
        // editor screen.
        val screen = if (localNewsFeedIdListManager.getIds().isEmpty()) {
            Screen.EMPTY_IDS_LIST
        } else {
            Screen.EDITOR
        }
        localNewsEditorPresenter?.openEditorAt(screen)
    }

    private fun getTabGroupConfigProvider(): TabGroupConfigProvider? {
        // Returns null when the async provider is absent; onCreate treats that the same as a
        // missing group.
        return Provider.async?.getTabGroupConfigProvider()?.get()
    }

    /**
     * Closing always clears the shared flag. updateContent is passed as shouldScrollToTop, so
     * saved changes trigger a refetch and a scroll to the top.
     */
    override fun onCloseButtonClicked(updateContent: Boolean) {
        isEditorVisible = false
        updateViews(updateContent)
    }
}
