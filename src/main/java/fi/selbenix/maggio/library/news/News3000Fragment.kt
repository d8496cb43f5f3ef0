/*
 * Shows one news feed as a page of a front section, and swaps between a news list and a
 * purchase-flow view depending on whether the latest feed carries an asset. newInstance packs the
 * arguments that onCreate and the lazy configuration read. onCreate gets a feed provider and
 * registers for its updates, which reach updateViews through onNewsFeedUpdated. Feed updates are
 * started on resume, on list refresh requests, and in auth sections also on visibility, JWT and
 * credential changes. Page selection drives isActiveForTheUser, which sets banner ad visibility
 * and gates impression beacons; view-bound subscriptions live in viewDisposeBag, the others in
 * disposeBag.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.runIfInternet
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ads.AdViewProviderRegistryHolder
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdStorage
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.news.newslist.ViewModelUpdater
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.standalone.databinding.MFragmentN3kListBinding
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifier
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifierHolder
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.TabConfigEquality
import fi.selbenix.maggio.library.ui.WebViewMediaUploadHelper
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.disposables.CompositeDisposable
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Also registered as component callbacks while attached, so configuration changes are forwarded to
 * the list controller.
 */
class News3000Fragment : Fragment(), ViewModelUpdater.Listener, TabConfigEquality, ScrollableFragment,
    FrontSectionChangeNotifier.FrontSectionChangeNotifierListener,
    NewsFeedProviderImpl.NewsFeedUpdateListener {

    private val newsFeedProviderFactoryHolder = NewsFeedProviderFactoryHolder
    private val userProfile = Provider.static.userProfile
    /**
     * Accessing this throws until arguments are set, and the !! throws when the parcelable is
     * missing or has another type. matches relies on it too, so the fragment must be built through
     * newInstance.
     */
    private val feedConfiguration: NewsFeedClientConfiguration by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireArguments().getParcelable("news_list_configuration", NewsFeedClientConfiguration::class.java)
        } else {
            requireArguments().getParcelable<Parcelable>("news_list_configuration") as? NewsFeedClientConfiguration
        }!!
    }
    /**
     * Exists only from onViewCreated until onDestroyView, so every use goes through a safe call.
     */
    internal var newsListController: News3000ListController? = null

    /**
     * Built in onActivityCreated, and only when onCreate obtained a feed provider.
     */
    private var viewModelUpdater: ViewModelUpdater? = null
    private var groupId: String? = null
    private var isAuthSection: Boolean = false

    private var binding: MFragmentN3kListBinding? = null
    private var purchaseFlowViewPresenter: PurchaseFlowViewPresenter? = null

    private var newsFeedProvider: NewsFeedProviderImpl? = null
    /**
     * -1 when the argument is missing, which never equals a real page index, so the page is never
     * activated.
     */
    private var position: Int = 0
    private var section: String? = null
    internal var isDynamicContent: Boolean = false
    private val disposeBag = CompositeDisposable()
    private val viewDisposeBag = CompositeDisposable()
    internal val mediaUploadHelper = WebViewMediaUploadHelper(this)
    /**
     * Keeps the latest state, so the beacon stream subscribed in onViewCreated still receives a
     * value sent before it. Nothing is emitted until onPageSelected runs.
     */
    private val isActivePublisher = BehaviorSubject.create<Boolean>()
    private var isActiveForTheUser = false

    /**
     * Last non-null feed, passed to updateViews as the previous feed so that asset changes can be
     * detected.
     */
    private var latestNewsFeed: NewsFeed? = null

    private var bannerAdViewProvider: FrontSectionBannerAdViewProvider? = null

    companion object {
        const val SECTION = "section"
        const val IS_DYNAMIC_CONTENT = "is_dynamic_content"

        @JvmStatic
        fun newInstance(
            position: Int,
            newsFeedClientConfiguration: NewsFeedClientConfiguration,
            groupId: String,
            section: String,
            isDynamicContent: Boolean = false
        ): News3000Fragment {
            // These keys must match the ones read back in onCreate and in feedConfiguration.
            val args = Bundle()
            args.putInt("position", position)
            args.putParcelable("news_list_configuration", newsFeedClientConfiguration)
            args.putString("group_id", groupId)
            args.putString(SECTION, section)
            args.putBoolean(IS_DYNAMIC_CONTENT, isDynamicContent)
            val fragment = News3000Fragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun getPosition(): Int {
        return position
    }

    /**
     * A tab without a feed config URL never matches, even if this feed's URL were null.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        val url = tabConfiguration.newsFeedConfig?.url
        return url != null && url == feedConfiguration.url
    }

    /**
     * Returns empty extras instead of the default ones, so view models built by the default
     * factory get none of this fragment's arguments.
     */
    override fun getDefaultViewModelCreationExtras(): CreationExtras {
        return CreationExtras.Empty
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onCreate, so the provider is already known; the updater starts with the
        // current userVisibleHint.
        newsFeedProvider?.let { feedProvider ->
            viewModelUpdater = ViewModelUpdater(feedProvider, this, userVisibleHint)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val arguments = requireArguments()
        isAuthSection = feedConfiguration.sendAuthorizationHeader
        // Null when the holder has no factory, in which case no feed updates happen and updates
        // are never started.
        newsFeedProvider = newsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(feedConfiguration)
        position = arguments.getInt("position", -1)
        groupId = arguments.getString("group_id", null)
        section = arguments.getString(SECTION, "")
        isDynamicContent = arguments.getBoolean(IS_DYNAMIC_CONTENT, false)

        // In auth sections every JWT emission restarts the feed update. Without an entitlements
        // provider, a single Optional(null) is emitted, which causes exactly one update.
        if (isAuthSection) {
            val jwtDisposable = Provider.asyncSingle { entitlementsProvider.single }
                .toObservable()
                .flatMap { it.value?.jwtObservable ?: Observable.just(Optional(null)) }
                .subscribeBy(
                    onNext = { startFeedUpdate() }
                )
            disposeBag.add(jwtDisposable)

            // The credentials flow is collected in lifecycleScope rather than disposeBag, so it
            // ends with the fragment's lifecycle.
            val authDisposable = Provider.asyncSingle { oauth2LoginManager.single }
                .subscribeBy(
                    onSuccess = { optionalLoginManager ->
                        val loginManager = optionalLoginManager.value
                        loginManager?.credentialsDidChangeFlow
                            ?.onEach { startFeedUpdate() }
                            ?.launchIn(lifecycleScope)
                    }
                )
            disposeBag.add(authDisposable)
        }

        // Removed again in onDestroy.
        newsFeedProvider?.addListener(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Paired with the unregister call in onDetach.
        context.registerComponentCallbacks(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        newsListController?.onConfigurationChanged(newConfig)
    }

    override fun onDetach() {
        // The context is read before super.onDetach, while the fragment is still attached.
        requireContext().unregisterComponentCallbacks(this)
        super.onDetach()
    }

    override fun onResume() {
        super.onResume()
        // Every resume asks the provider for a fresh feed.
        startFeedUpdate()
    }

    override fun onDestroy() {
        // Listeners are removed before the references are cleared, so no callback reaches a
        // half-torn-down fragment.
        viewModelUpdater?.onDestroy()
        FrontSectionChangeNotifierHolder.frontSectionChangeNotifier.removeListener(this)
        newsFeedProvider?.removeListener(this)
        bannerAdViewProvider?.invalidate()
        // Disposes every Rx subscription added in onCreate; those of onViewCreated are cleared in
        // onDestroyView. A CompositeDisposable rejects additions after this point.
        disposeBag.dispose()
        viewModelUpdater = null
        newsListController = null
        bannerAdViewProvider = null
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val feedUrl = newsFeedProvider?.url
        // Builds the controller's key, for example a null groupId at position 2 gives "group-2".
        val nonNullGroupId = groupId ?: "group"
        val listController = News3000ListController(
            requireActivity(),
            userProfile,
            feedConfiguration,
            section ?: "",
            groupId,
            "$nonNullGroupId-$position",
            view,
            feedUrl,
            newsFeedProvider,
            dynamicContent = isDynamicContent,
            bannerAdViewProvider = bannerAdViewProvider
        )

        // Both branches of runIfInternet start the update, so a refresh request is attempted
        // whether or not a connection is found.
        val requestRefreshDisposable = listController.requestFeedRefreshObservable.subscribeBy(
            onNext = {
                runIfInternet(
                    context,
                    run = { startFeedUpdate() },
                    runElse = { startFeedUpdate() }
                )
            }
        )
        viewDisposeBag.add(requestRefreshDisposable)

        newsListController = listController

        // Deferred to the view's message queue. If the view is destroyed first, the controller is
        // null and a warning is logged instead.
        view.post {
            newsListController?.viewDidAppear()
                ?: Log.warn("missed n3k viewDidAppear event")
        }

        setUpImpressionBeacons(listController)

        val externalUrlDisposable = listController.externalUrlOpenObservable.subscribeBy(
            onNext = { url ->
                context?.let {
                    // Only opens the URL while the fragment still has a context.
                    CommonIntentLauncher.openUrlInExternalBrowser(url.toString(), it)
                }
            }
        )
        viewDisposeBag.add(externalUrlDisposable)
    }

    override fun onViewModelUpdate(viewModel: ViewModel) {
        newsListController?.setViewModel(viewModel)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = MFragmentN3kListBinding.inflate(inflater, container, false)
        this.binding = binding

        val context = requireContext()
        // Held weakly, so the ad callback returns null once the container is gone.
        val containerW = WeakReference(container)

        bannerAdViewProvider = FrontSectionBannerAdViewProvider(
            context,
            { adProvider, providedAd ->
                val viewGroup = containerW.get()?: return@FrontSectionBannerAdViewProvider null
                // Container size in dp. A width of 0, as before layout, yields no ad view instead
                // of a zero-width one.
                val widthDp = Helpers.convertPixelsToDp(context, viewGroup.width).toInt()
                val heightDp = Helpers.convertPixelsToDp(context, viewGroup.height).toInt()

                if (widthDp != 0) {
                    AdViewProviderRegistryHolder.adViewProviderRegistry
                        .createAdView(adProvider, providedAd, widthDp, heightDp)
                    } else {
                        null
                    }

            }, FrontSectionBannerAdStorage()
        )

        // Ads start visible only if this page was already active, such as after a view rebuild.
        bannerAdViewProvider?.let {
            if (isActiveForTheUser) {
                it.adsAreVisible = true
            }
        }

        FrontSectionChangeNotifierHolder.frontSectionChangeNotifier.addListener(this)
        val currentPage = FrontSectionChangeNotifierHolder.frontSectionChangeNotifier.currentPage

        // If this page is already the current one, it is activated right away instead of waiting
        // for the next page change.
        if (currentPage == position) {
            onPageSelected(position)
        }

        return binding.root
    }

    override fun onDestroyView() {
        // onDestroyView is called on the controller before viewDidDisappear. The controller and the
        // subscriptions to it go with the view, as onViewCreated builds a new one.
        newsListController?.onDestroyView()

        newsListController?.viewDidDisappear()
            ?: Log.warn("missed n3k viewDidDisappear event")
        newsListController = null
        viewDisposeBag.clear()

        binding = null

        super.onDestroyView()
    }

    override fun resetScroll() {
        newsListController?.scrollToTop()
    }

    /**
     * Without a view nothing is drawn, but onNewsFeedUpdated still records the feed as latest.
     */
    private fun updateViews(latestFeed: NewsFeed, previousLatestFeed: NewsFeed?) {
        val binding = this.binding ?: return
        val alternateContainer = binding.mAlternateViewContainer
        val contentView = binding.mN3kContentView
        val contentScrollView = binding.mN3kContentScrollView
        val asset = latestFeed.asset

        if (asset != null) {
            // True when the new asset equals the previous feed's asset. Combined with a visible
            // container and a live presenter, only the context is refreshed instead of rebuilding
            // the view.
            val assetUnchanged = latestFeed.asset == previousLatestFeed?.asset
            val alreadyDisplaying = alternateContainer.isVisible

            when {
                assetUnchanged && alreadyDisplaying && this.purchaseFlowViewPresenter != null ->
                    // there's a view already displaying, so just ask it to update context
                    this.purchaseFlowViewPresenter?.updateContext()
                else -> {
                    // in these cases first dispose the old presenter, then set up new one
                    this.purchaseFlowViewPresenter?.dispose(animated = true)
                    alternateContainer.isVisible = true
                    contentView.isVisible = false
                    contentScrollView.isVisible = false

                    // The new presenter is stored only inside this callback; a null factory leaves
                    // no presenter. The callback given to the presenter pops this fragment only
                    // for dynamic content, and logs any failure.
                    Provider.purchaseFlowViewPresenterFactory.last { factory ->
                        val newPresenter = factory?.presenterFromAsset(
                            latestFeed.asset,
                            alternateContainer,
                            PurchaseFlowViewPresenter.Configuration(
                                showToolbar = true,
                                showPaywallBackButton = true
                            ),
                            mediaUploadHelper,
                            {
                                Provider.fragmentPresenter.last { contextPresentable ->
                                    if (isDynamicContent && contextPresentable != null) {
                                        runCatching {
                                            contextPresentable.popFragment()
                                        }.onFailure { error ->
                                            Log.warn(error)
                                        }
                                    }
                                }
                            }
                        )
                        newPresenter?.presentView()
                        this@News3000Fragment.purchaseFlowViewPresenter = newPresenter
                    }

                    // Pull-to-refresh is disabled while the purchase flow is shown.
                    binding.mNewsListRefreshContainer.isEnabled = false
                }
            }
        } else {
            // No asset: the purchase flow is removed and the list is shown again.
            this.purchaseFlowViewPresenter?.dispose(animated = true)
            this.purchaseFlowViewPresenter = null
            alternateContainer.removeAllViews()
            alternateContainer.isVisible = false
            contentView.isVisible = true
            contentScrollView.isVisible = true
            // Only this branch hands the feed to the list, so the list is not updated while the
            // purchase flow covers it.
            newsListController?.onFeedUpdated(latestFeed)

            binding.mNewsListRefreshContainer.isEnabled = true
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Only auth sections refresh when they become visible.
        if (isVisibleToUser && isAuthSection) {
            startFeedUpdate()
        }
    }

    internal fun startFeedUpdate() {
        newsFeedProvider?.update()
    }

    /**
     * Posts each item's impression beacons once for every time the item enters the visible set
     * while the page is active. For example, visible {1,2} then {2,3} posts for 1 and 2, then for
     * 3. Inactive emissions are dropped before scan, so returning to the page with {1,2} still
     * visible posts nothing. The scan seed emits an empty set first, which posts nothing.
     * combineLatest waits until both sources have emitted.
     */
    private fun setUpImpressionBeacons(listController: News3000ListController) {
        class CombinedValues(val isActive: Boolean, val indexes: Set<NewsListIndex>)

        // Without a beacon poster, no impression stream is set up.
        val beaconsPoster = newsFeedProviderFactoryHolder.factory
            ?.impressionBeaconPoster ?: return

        val impressionBeaconDisposable = Observable
            .combineLatest(isActivePublisher, listController.visibleNewsIndexesObservable) { isActive, indexes ->
                CombinedValues(isActive, indexes)
            }
            .filter { it.isActive }
            .map { it.indexes }
            .scan(Pair(setOf<NewsListIndex>(), setOf<NewsListIndex>())) { (visible, _), elements ->
                // Keep the visible indexes and pass on only those not visible in the previous step.
                Pair(elements, elements.filter { !visible.contains(it) }.toSet())
            }
            .map { it.second }
            .subscribeBy(onNext = { newImpressions ->
                for (newsIndex in newImpressions) {
                    // The item is looked up when posting. A missing link in the chain means
                    // nothing is posted for that index.
                    val beacons = listController.positionedItemAtIndex(newsIndex)
                        .article?.articleItem?.articleInfo?.article?.impressionBeacons
                    beacons?.let { beaconsPoster.postToBeacons(it) }
                }
            })
        viewDisposeBag.add(impressionBeaconDisposable)
    }

    override fun onNewsFeedUpdated(url: String, newsFeed: NewsFeed?) {
        // Null feeds are ignored and do not replace the latest feed.
        newsFeed ?: return
        // The view is updated before latestNewsFeed is replaced, so updateViews sees the previous
        // feed.
        updateViews(newsFeed, latestNewsFeed)
        latestNewsFeed = newsFeed
    }

    override fun onPageSelected(position: Int) {
        // Only real transitions change the state and ad visibility, but the current state is
        // published on every call.
        if (isActiveForTheUser && this.position != position) {
            isActiveForTheUser = false
            bannerAdViewProvider?.adsAreVisible = false
        } else if (!isActiveForTheUser && this.position == position) {
            isActiveForTheUser = true
            bannerAdViewProvider?.adsAreVisible = true
        }
        isActivePublisher.onNext(isActiveForTheUser)
    }
}
