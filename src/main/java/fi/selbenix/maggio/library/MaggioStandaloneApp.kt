/*
 * Runs the app's startup sequence and keeps its shared services configured afterwards.
 * Construction installs an AsyncProvider into the global Provider, subscribes to app config
 * updates and starts a coroutine that syncs the app config and asset pack. If no config is
 * available after a sync, the coroutine posts a new attempt 3 seconds later. Once a config exists,
 * initApplication builds the components in a fixed order and stores many of them in the
 * AsyncProvider's slots. continueLaunch then waits on six asynchronous prerequisites and finishes
 * setup on the UI scheduler, or reports an error code and retries after 5 seconds.
 * ApplicationLifecycle callbacks drive analytics sessions and remote data refreshes.
 */
package fi.selbenix.maggio.library

import android.app.Application
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.app.AppCompatDelegate
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.Log
import fi.selbenix.common.NormalClock
import fi.selbenix.common.Optional
import fi.selbenix.common.Scopes
import fi.selbenix.common.UserAgent
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.playservices.AppSetIdProvider
import fi.selbenix.common.playservices.AppSetInfo
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.common.rx.coroutineSingle
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.isCompleted
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.CronetFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.common.webview.CustomWebViewUserAgentHolder
import fi.selbenix.maggio.library.ads.configureBannerAdProviders
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTrackerHolder
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.billing.PurchaseManagerProvider
import fi.selbenix.maggio.library.bookmarks.BookmarksSetup
import fi.selbenix.maggio.library.books.BooksGateway
import fi.selbenix.maggio.library.books.BooksResourceProvider
import fi.selbenix.maggio.library.books.BooksTokenProvider
import fi.selbenix.maggio.library.bookshelflist.ListAPI
import fi.selbenix.maggio.library.bookshelflist.ListAPICache
import fi.selbenix.maggio.library.bookshelflist.ListAPINetworking
import fi.selbenix.maggio.library.bookshelflist.ListAPIParser
import fi.selbenix.maggio.library.bookshelflist.ListAPIService
import fi.selbenix.maggio.library.editions.EditionsDownloadFailurePaywallPresenter
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.editions.EditionsTokenProvider
import fi.selbenix.maggio.library.entitlements.DistFreeTokenGateway
import fi.selbenix.maggio.library.entitlements.EntitlementsAnalyticsDataStore
import fi.selbenix.maggio.library.entitlements.EntitlementsEndpoint
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsUpdate
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProviderImpl
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.event.createActivityLoggersCreator
import fi.selbenix.maggio.library.event.createLoggers
import fi.selbenix.maggio.library.event.registerFirstLaunchIfNeeded
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.io.model.OAuth2Config
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.login.oauth2.OAuth2TokenProvider
import fi.selbenix.maggio.library.model.AppDebugInfoProvider
import fi.selbenix.maggio.library.model.AppDebugInfoProviderHolder
import fi.selbenix.maggio.library.model.createPrivacyPolicyConsent
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.n3k.ConfigSelector
import fi.selbenix.maggio.library.n3k.ConfigSelectorHolder
import fi.selbenix.maggio.library.n3k.DriverFactory
import fi.selbenix.maggio.library.n3k.FeedStylingController
import fi.selbenix.maggio.library.n3k.FeedStylingControllerHolder
import fi.selbenix.maggio.library.n3k.SavedArticles
import fi.selbenix.maggio.library.n3k.TypefaceMetrics
import fi.selbenix.maggio.library.news.DateFormatter
import fi.selbenix.maggio.library.news.FeedTransformer
import fi.selbenix.maggio.library.news.MergeAssetAccess
import fi.selbenix.maggio.library.news.MergeCallerFactory
import fi.selbenix.maggio.library.news.NewsArticleDateFormatter
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.NewsFeedsUpdater
import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import fi.selbenix.maggio.library.news.analytics.NewsArticleAnalyticsDataAggregator
import fi.selbenix.maggio.library.news.cache.ManualNewsOfflinePrecacher
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.maggio.library.news.cache.NewsCacheDatabase
import fi.selbenix.maggio.library.news.cache.NewsOfflinePrecacher
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.news.cache.maxScreenSizeForNewsCache
import fi.selbenix.maggio.library.news.cache.vacuumNewsCache
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesRelatedFeedsUpdater
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService
import fi.selbenix.maggio.library.notifications.FirebaseTokenUpdateListener
import fi.selbenix.maggio.library.notifications.NotificationRequestHandler
import fi.selbenix.maggio.library.notifications.NotificationUtils
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.paywall.AccessLevelAnalytics
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallMeterConfig
import fi.selbenix.maggio.library.reviews.ReviewPromptManager
import fi.selbenix.maggio.library.service.AppConfigUpdater
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinatorHolder
import fi.selbenix.maggio.library.ui.ScreenTrackerHolder
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.LocaleContextHolder
import fi.selbenix.maggio.library.util.PicassoHolder
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject
import java.io.File
import java.net.HttpURLConnection
import java.util.concurrent.Executor
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.json.Json
import org.chromium.net.CronetEngine

/**
 * The constructor passes itself to ApplicationLifecycle, so foreground and background transitions
 * arrive through the Callbacks overrides. Launch begins inside init. Reports go to whichever
 * AppLaunchListener is set when they fire, and are skipped through the safe call while none is
 * set.
 */
public class MaggioStandaloneApp(private val application: Application) : ApplicationLifecycle.Callbacks {
    /**
     * Receives the outcome of launch attempts. onAppInitializationFailed can fire many times, once
     * per failed config sync or failed launch zip, because both retry. onAppReadyToLaunch fires
     * when the launch zip in continueLaunch succeeds.
     */
    public interface AppLaunchListener {
        public fun onAppReadyToLaunch()
        /**
         * errorCode is a LaunchError code from the config sync, or the message of whatever error
         * failed the launch zip. That message can be a code thrown by downloadAssetPack or
         * getUserToken, or any other exception message. It falls back to LaunchError.UNKNOWN.code
         * when the error has no message.
         */
        public fun onAppInitializationFailed(errorCode: String)
    }

    private val userProfile: UserProfile = Provider.static.userProfile
    private val notificationsManager: NotificationsManager = Provider.static.notificationsManager

    /**
     * Built with this instance as its callback target. Its appInBackground flag is read by
     * onAppLaunched, and the same lifecycle is handed to the toast poster and the news feed
     * provider factory.
     */
    private val applicationLifecycle: ApplicationLifecycle = ApplicationLifecycle(this)

    /**
     * Main-looper handler used only to post the 5 second retry of continueLaunch, so each retry
     * runs on the main thread. Despite its name, it retries the whole launch zip, not only the
     * asset pack download.
     */
    private val assetPackDownloadRetryHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * CPU pool used to create the news Cronet engine and to register the first launch, keeping
     * both off the main thread.
     */
    private val backgroundExecutor: Executor = ExecutorPool.cpuExecutor

    private var appLaunchListener: AppLaunchListener? = null
    /**
     * Stays false until the first onAppToForeground. That first call only sets the flag, so
     * session resume, the foreground event and remote data refreshes happen on later foregrounds
     * only.
     */
    private var appLaunched: Boolean = false

    /**
     * Assigned only when the config has a reviewPromptConfig; onAppLaunched uses it to count
     * launches.
     */
    private var reviewPromptManager: ReviewPromptManager? = null

    private val sharedPreferences: SharedPreferences = Provider.static.globalPreferences

    private var accessLevelAnalytics: AccessLevelAnalytics? = null
    /**
     * Kept here even when initialize() returns false, so a retried prepareEditions reuses the same
     * instance instead of building another. The feed refresh paths call it through a safe call, so
     * a null value makes them no-ops.
     */
    private var editionsStandalone: EditionsStandalone? = null
    private val firebaseTokenUpdateListener = FirebaseTokenUpdateListener(sharedPreferences)
    private val productDetailManagerProvider: PurchaseManagerProvider = PurchaseManagerProvider
    /**
     * Tracks the running precacher so configureNewsNetworking can compare its feed URLs and stop
     * it before starting a replacement.
     */
    private var newsOfflinePrecacher: NewsOfflinePrecacher? = null
    private val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator = RemoteDataUpdateCoordinatorHolder.remoteDataUpdateCoordinator
    private val networkStateProvider: NetworkStateProvider = NetworkStateProvider(application)
    /**
     * Holds the CCPA listener that configureAnalytics registers on the consent object.
     */
    private var privacyPolicyConsentListener: PrivacyPolicyConsentListener? = null
    /**
     * One-shot gate that joins the launch zip. appLaunchEntitlementsRefreshCompleted completes it
     * on the first entitlements update, when no refresh was started, or when no entitlements URL
     * is configured. Because a SingleSubject replays its success, later continueLaunch retries
     * pass this gate immediately.
     */
    private val waitForAppLaunchEntitlementsRefresh: SingleSubject<Unit> = SingleSubject.create()

    /**
     * Live selector built on the user profile; init injects it into ConfigSelectorHolder before
     * the config sync starts.
     */
    private val n3kConfigSelector = ConfigSelector.makeLive(userProfile)

    private val updateNewsFeedsNotifier: UpdateNewsFeedsNotifier = UpdateNewsFeedsNotifier
    /**
     * Assigned only when a saved articles service exists; held in this field for the life of the
     * app object.
     */
    private var savedArticlesRelatedFeedsUpdater: SavedArticlesRelatedFeedsUpdater? = null

    private val launchLogListener: MaggioLaunchLogListenerHolder = MaggioLaunchLogListenerHolder

    /**
     * Shared by refreshContentAfterLaunch and the foreground refresh, both of which report
     * completion to remoteDataUpdateCoordinator through its completion callback.
     */
    private val newsFeedsUpdater: NewsFeedsUpdater = NewsFeedsUpdater(userProfile, sharedPreferences)

    private val appdataNetworking: AppdataNetworking = Provider.static.appdataNetworking
    private val urlAsyncFactory: UrlAsyncFactory = Provider.static.urlAsyncFactory
    private val assetPackDownloader: AssetPackDownloader = Provider.static.assetPackDownloader
    /**
     * The same poster instance is set into AsyncProvider in init and passed to editions and the
     * saved articles service.
     */
    private val toastPoster = ForegroundToastPoster(application, applicationLifecycle)
    private val appConfigUpdater: AppConfigUpdater = Provider.static.appConfigUpdater

    /**
     * The order matters. The AsyncProvider is installed in Provider before anything reads
     * Provider.async, such as onAppToForeground and updateSavedArticles. The config sync starts
     * last, so the config-update subscription and the selector are in place when launch begins.
     */
    init {
        val asyncProvider = AsyncProvider()
        // The same AsyncProvider is published both directly and through asyncWrapper, so readers
        // of either path see one instance.
        Provider.apply {
            async = asyncProvider
            asyncWrapper.update(Optional(asyncProvider))
        }

        // Light mode is forced when the resource disallows dark mode. setDefaultNightMode is
        // called only when the current default differs, which avoids a redundant update.
        if (!application.resources.getBoolean(R.bool.m_allow_dark_mode) && AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_NO) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }

        // The install identifier is backed by the global preferences, so it persists across
        // launches.
        AppInstallIdentifier.provider = AppInstallIdentifier(sharedPreferences)

        // The toast poster must be set before components that read it from AsyncProvider are
        // configured.
        asyncProvider.toastPoster.set(toastPoster)

        // Every appConfigUpdated emission re-runs onAppConfigUpdated. The disposable is ignored,
        // so the subscription lasts as long as the profile emits.
        userProfile.appConfigUpdated.subscribeBy {
            onAppConfigUpdated(it, asyncProvider)
        }.ignoreDisposable()

        // Notification requests use the shared app data networking; deferred requests are flushed
        // later from onAppConfigUpdated.
        NotificationRequestHandler.configure(appdataNetworking)

        // WebView remote debugging is enabled when the app is debuggable or when the alpha build
        // setting is on.
        val isDebugBuild = (this.application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 || AlphaBuildSettings.isAlphaBuild
        if (isDebugBuild) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        ConfigSelectorHolder.inject(n3kConfigSelector)

        // The returned Job is not kept; a failed sync schedules its own retry inside
        // startAppConfigSync.
        startAppConfigSync(asyncProvider)
    }

    /* ApplicationLifecycle.Callbacks  */
    override fun onAppToForeground() {
        // Runs on every foreground, including the first. It re-registers notifications and forces
        // an entitlements refresh. The safe calls make both steps no-ops before launch has
        // configured an entitlements provider.
        notificationsManager.updateRegistration()
        Provider.async?.entitlementsProvider?.get()?.refreshEntitlementsIgnoringExpiry()

        // The first foreground coincides with launch, which starts its own session and refresh in
        // continueLaunch, so only the flag is set here.
        if (!appLaunched) {
            appLaunched = true
        } else {
            LibraryAnalytics.resumeSession()
            LibraryAnalytics.write(Event.create("Did Move To Foreground"))

            // Only foregrounds after the first refresh remote data; see
            // performRemoteDataUpdatesOnForegrounding.
            performRemoteDataUpdatesOnForegrounding()
        }
    }

    /**
     * Going to the background ends the analytics session, and the news cache is vacuumed at each
     * transition.
     */
    override fun onAppToBackground() {
        LibraryAnalytics.write(Event.create("Did Move To Background"))
        LibraryAnalytics.endSession()
        vacuumNewsCache(sharedPreferences)
    }
    /* ApplicationLifecycle.Callbacks  */

    public fun setAppLaunchListener(appLaunchListener: AppLaunchListener?) {
        this.appLaunchListener = appLaunchListener
    }

    public fun getAppLaunchListener(): AppLaunchListener? {
        return appLaunchListener
    }

    /**
     * Called from initApplication and again on every config update. Each call builds a new consent
     * object and replaces the one in AsyncProvider. Components built earlier, such as the login
     * manager and analytics, keep the instance they were given.
     */
    private fun configurePrivacyPolicyConsent(appConfig: AppConfig, asyncProvider: AsyncProvider): PrivacyPolicyConsentInterface? {
        val privacyPolicyConsent = createPrivacyPolicyConsent(
            appConfig.privacyPolicyConfiguration,
            appConfig.externalCmpConfig,
            application,
            sharedPreferences
        )
        // Stored even when null, so a config without privacy settings clears a previous consent
        // object from the slot.
        asyncProvider.privacyPolicyConsent.set(privacyPolicyConsent)

        return privacyPolicyConsent
    }

    /**
     * Chooses the editions download token source. OAuth2 is used only when both an OAuth2 config
     * and a login manager exist. Otherwise the entitlements-backed provider is used, which is
     * built even when entitlements is null.
     */
    private fun prepareEditionsCreateTokenProvider(
        oauth2Config: OAuth2Config?,
        loginManager: OAuth2LoginManager?,
        entitlements: EntitlementsProvider?
    ): TokenProvider {
        val tokenProvider =
            if (oauth2Config != null && loginManager != null) {
                OAuth2TokenProvider(oauth2Config.editionsDownloadToken, loginManager)
            } else {
                null
            }

        return tokenProvider ?: EditionsTokenProvider(entitlements)
    }

    /**
     * Handles three cases. If editions is enabled but not yet published, it builds or reuses the
     * instance and starts it. If it is already published, it only swaps the token provider.
     * Otherwise it clears the global slot. The returned Single joins the launch zip, so an error
     * here fails the whole launch attempt.
     */
    private fun prepareEditions(appConfig: AppConfig, asyncProvider: AsyncProvider): Single<Unit> {
        val isEditionsSdkEnabled = appConfig.isEditionsSdkEnabled()
        val globalProvider = Provider
        // The instance is published to the global slot only after initialize() returns true, so
        // the slot's isSet value separates an initialized instance from one that is not.
        val isEditionsStandaloneConfigured = globalProvider.editionsStandalone.isSet

        val editionsErrorAssetMapping = appConfig.editionsErrorAssetMapping
        val oauth2Config = appConfig.oauth2Config
        // Assumes configureAdManager has already set an ad manager. If no Richie app id is
        // configured, this returns an error, which propagates into the launch zip.
        val adManager = globalProvider.adManager.get() ?: return Single.error(IllegalStateException("No ad manager configured"))
        val loginManager = asyncProvider.oauth2LoginManager.get()
        val entitlements = asyncProvider.entitlementsProvider.get()

        // Example: editions enabled but initialize() returned false on an earlier attempt. The
        // slot is still unset, so this branch runs again and reuses this.editionsStandalone
        // through the elvis operator.
        return if (isEditionsSdkEnabled && !isEditionsStandaloneConfigured) {
            launchLogListener.onLogChanged("Initializing editions")

            val tokenProvider = prepareEditionsCreateTokenProvider(oauth2Config, loginManager, entitlements)
            // The zoom factor, the user profile and the error-asset paywall presenter come from
            // this launch's config and profile.
            val editionsStandalone = editionsStandalone ?: EditionsStandalone(
                application.packageName,
                tokenProvider,
                application,
                adManager,
                userProfile.zoomFactor,
                appdataNetworking,
                userProfile,
                EditionsDownloadFailurePaywallPresenter(editionsErrorAssetMapping),
                toastPoster
            )

            this.editionsStandalone = editionsStandalone

            // start() and initialize() run in order on the main scope. A false result does not
            // fail the Single; it only leaves the global slot unset.
            coroutineSingle(Scopes.main) {
                editionsStandalone.start()
                if (editionsStandalone.initialize()) globalProvider.editionsStandalone.set(editionsStandalone)
            }
        } else if (isEditionsStandaloneConfigured) {
            // Gives the running editions instance a token provider built from the current login
            // manager and entitlements, for example after a config update.
            globalProvider.editionsStandalone.get()?.editions?.updateTokenProvider(prepareEditionsCreateTokenProvider(oauth2Config, loginManager, entitlements))
            Single.just(Unit)
        } else {
            // Editions disabled: the global slot is explicitly set to null and the step succeeds
            // at once.
            globalProvider.editionsStandalone.set(null)

            Single.just(Unit)
        }
    }

    /**
     * Only a config with a review prompt config replaces the manager and the static instance.
     * Otherwise the previous ones are left as they are.
     */
    private fun configureReviewPromptManager(appConfig: AppConfig) {
        appConfig.reviewPromptConfig?.let {
            reviewPromptManager = ReviewPromptManager(it, sharedPreferences).also {
                ReviewPromptManager.configuredInstance = it
            }
        }
    }

    /**
     * Runs once the launch zip succeeds. The launch event and the review launch count are recorded
     * only if the app is in the foreground at that moment.
     */
    private fun onAppLaunched() {
        if (!applicationLifecycle.appInBackground) {
            LibraryAnalytics.write(Event.create("Did Launch To Foreground"))

            reviewPromptManager?.let {
                it.tracker.onAppLaunch()
            }
        }
    }

    /**
     * onStartedUpdatingData is paired with onFinishedUpdatingData in the news feed completion. The
     * editions feed and saved articles update independently and do not report to the coordinator.
     */
    private fun refreshContentAfterLaunch() {
        remoteDataUpdateCoordinator.onStartedUpdatingData()
        newsFeedsUpdater.updateNewsFeeds(completion = {
            remoteDataUpdateCoordinator.onFinishedUpdatingData()
        })

        editionsStandalone?.updateFeed()

        updateSavedArticles()
    }

    private fun analyticsStartSession() {
        LibraryAnalytics.startSession()
    }

    /**
     * Returns the global ad manager if one is set, so later configs never replace it. Without an
     * app id it returns null and leaves the slot unset, which makes prepareEditions return an
     * error.
     */
    private fun configureAdManager(appConfig: AppConfig): AdManager? {
        val globalProvider = Provider
        if (globalProvider.adManager.isSet) {
            return globalProvider.adManager.get()
        } else if (!appConfig.hasRichieAppId()) {
            return null
        }

        // This second null check covers the id property itself, in case it is null while the
        // presence check passed.
        val richieAppId = appConfig.richieAppId ?: return null
        val adManager = AdManager.create(
            application,
            richieAppId,
            userProfile.storageLocation,
            appdataNetworking
        )
        // Slot ads are enabled before the manager is published, so every consumer sees it already
        // configured.
        adManager.setUsesSlotAds()

        globalProvider.adManager.set(adManager)

        return adManager
    }

    /**
     * Returns the existing pair when a provider is already set. When no entitlements URL is
     * configured, it clears the slots, opens the launch gate and returns nulls. Otherwise it
     * builds and publishes a new provider and starts its first refresh.
     */
    private fun configureEntitlementsProvider(appConfig: AppConfig, asyncProvider: AsyncProvider): Pair<EntitlementsProvider?, TokenGateway?> {
        val entitlementsProviderSet = asyncProvider.entitlementsProvider.isSet

        // An already-set provider is reused as is; its allowNetworkUpdate check still compares
        // against the config it was created with.
        return if (entitlementsProviderSet) {
            Pair(
                asyncProvider.entitlementsProvider.get(),
                asyncProvider.tokenGateway.get()
            )
        } else {
            val entitlementsUrl: String
            if (appConfig.entitlementsUrl != null) {
                entitlementsUrl = appConfig.entitlementsUrl!!
            } else {
                // With no entitlements URL nothing would ever complete the gate, so it is
                // completed here to keep the launch zip from waiting forever.
                configureEntitlementsProviderSetEmptyProviders(asyncProvider)

                appLaunchEntitlementsRefreshCompleted()
                return null to null
            }
            val entitlementsGateway = UserProfilePurchasedProductsGateway
            entitlementsGateway.configure(userProfile)

            // Network updates are allowed only while the profile's current config equals the
            // config this provider was built from, compared with ==. After a config change, this
            // provider stops making network updates.
            val entitlementsAllowNetworkUpdate = { userProfile.appConfig == appConfig }

            val gson = GsonProvider.defaultGson
            // The same token gateway is stored in AsyncProvider and later decides whether MRAID
            // context injection is configured.
            val tokenGateway = DistFreeTokenGateway(userProfile)
            val entitlementsProvider = EntitlementsProvider(
                EntitlementsEndpoint.create(entitlementsUrl, appConfig.entitlementsMethod),
                urlAsyncFactory,
                tokenGateway,
                entitlementsGateway,
                gson,
                EntitlementsAnalyticsDataStore(application, gson),
                entitlementsAllowNetworkUpdate
            )

            // Every update, success or failure, calls appLaunchEntitlementsRefreshCompleted. A
            // failed refresh therefore never blocks launch, and only the first call has any effect
            // on the gate.
            entitlementsProvider.entitlementsUpdate.subscribeBy(
                onNext = {
                    when (it) {
                        is EntitlementsUpdate.Failure -> launchLogListener.onLogChanged("Entitlements refresh failed - continuing")
                        is EntitlementsUpdate.Success -> launchLogListener.onLogChanged("Entitlements refreshed")
                    }
                    appLaunchEntitlementsRefreshCompleted()
                }
            ).ignoreDisposable()

            // Analytics data carrying a user id sets it on LibraryAnalytics via
            // onEntitlementsAnalyticsDataObtained.
            entitlementsProvider.analyticsDataObservable.subscribeBy(
                onNext = ::onEntitlementsAnalyticsDataObtained
            ).ignoreDisposable()

            entitlementsProvider.unauthorizedResponseObservable.subscribeBy(
                onNext = ::onUnauthorizedStatusCodeObtained
            ).ignoreDisposable()

            asyncProvider.entitlementsProvider.set(entitlementsProvider)
            asyncProvider.tokenGateway.set(tokenGateway)

            // Set to null unless the paywall config lists in-app products, so a config without
            // products clears an earlier provider.
            asyncProvider.purchaseInfoProvider.set(
                appConfig.paywallConfiguration?.iapProducts?.let { iapProducts ->
                    PurchaseInfoProviderImpl(entitlementsGateway, iapProducts)
                }
            )

            // If the refresh did not start, no update will arrive, so the gate is opened now
            // instead of waiting for the subscription above.
            val refreshStarted = entitlementsProvider.refreshEntitlementsIgnoringExpiry()
            if (!refreshStarted) {
                appLaunchEntitlementsRefreshCompleted()
            } else {
                // We need to wait from successful / failed entitlement refresh before continuing
            }

            Pair(entitlementsProvider, tokenGateway)
        }
    }

    /**
     * Clears all three entitlements-related slots together, so readers never see a token gateway
     * or purchase info without a provider.
     */
    private fun configureEntitlementsProviderSetEmptyProviders(asyncProvider: AsyncProvider) {
        asyncProvider.entitlementsProvider.set(null)
        asyncProvider.tokenGateway.set(null)
        asyncProvider.purchaseInfoProvider.set(null)
    }

    /**
     * Idempotent: the isCompleted check makes the launch step report and the subject success
     * happen once, however many updates arrive.
     */
    private fun appLaunchEntitlementsRefreshCompleted() {
        if (!waitForAppLaunchEntitlementsRefresh.isCompleted()) {
            launchLogListener.onStepCompleted(LaunchCompletedSteps.REFRESH_ENTITLEMENTS.value)
            waitForAppLaunchEntitlementsRefresh.onSuccess(Unit)
        }
    }

    /**
     * Assigns only when a provider exists; otherwise the previous value, initially null, is kept.
     * configureAppInfoProvider reads this field, so this must run before it.
     */
    private fun configureAccessLevelAnalytics(entitlementsProvider: EntitlementsProvider?, paywall: NewsPaywall?) {
        if (entitlementsProvider != null) {
            accessLevelAnalytics = AccessLevelAnalytics(
                entitlementsProvider,
                paywall
            )
        }
    }

    /**
     * The channel id comes from application resources, while the display name comes from the
     * locale context so it follows the app's locale.
     */
    private fun configureNotificationChannels() {
        val defaultChannelId = application.getString(R.string.default_notification_channel_id)
        val defaultChannelName = LocaleContextHolder.INSTANCE.localeContext.getString(R.string.ui_default_notification_channel_name)
        NotificationUtils.configureNotificationChannel(application, defaultChannelId, defaultChannelName, isAutomaticChannelBadge = false)

        // Deletes the downloads channel and the channel under old_default_notification_channel_id
        // on every launch.
        NotificationUtils.deleteNotificationChannel(application, application.getString(R.string.downloads_notification_channel_id))

        NotificationUtils.deleteNotificationChannel(application, application.getString(R.string.old_default_notification_channel_id))
    }

    /**
     * Creates a login manager only when the config has an OAuth2 section. The slot is set either
     * way, so a config without OAuth2 clears a previous manager.
     */
    private fun setupOauth2Login(appConfig: AppConfig, asyncProvider: AsyncProvider, privacyPolicyConsent: PrivacyPolicyConsentInterface?): OAuth2LoginManager? {
        val oauth2LoginManager: OAuth2LoginManager? = appConfig.oauth2Config?.let { oauth2Config ->
            OAuth2LoginManager(application, oauth2Config, urlAsyncFactory, privacyPolicyConsent)
        }
        asyncProvider.oauth2LoginManager.set(oauth2LoginManager)

        return oauth2LoginManager
    }

    private fun onUnauthorizedStatusCodeObtained(unauthorizedResponse: UnauthorizedResponse) {
    }

    /**
     * Only user ids that are present reach analytics; data without one leaves the current user id
     * unchanged.
     */
    private fun onEntitlementsAnalyticsDataObtained(analyticsData: EntitlementsAnalyticsData) {
        analyticsData.userId?.let {
            setUserId(it)
        }
    }

    /**
     * Waits for the global ad manager through its slot's Single, then adapts the callback API into
     * a Single. A failed download errors with the LaunchError.USER_TOKEN code as its message,
     * which continueLaunch passes to the launch listener.
     */
    private fun getUserToken(): Single<String> {
        launchLogListener.onLogChanged("Getting user token")
        // The log line runs when getUserToken is called to build the zip, not when the token is
        // requested.
        return Provider.adManager.single.flatMap { adManager ->
            Single.create { emitter: SingleEmitter<String> ->
                adManager.getUserToken(object : IAnalyticsUserTokenDownloader.TokenListener {
                    override fun onReceivedToken(token: String) {
                        launchLogListener.onStepCompleted(LaunchCompletedSteps.GET_USER_TOKEN.value)
                        launchLogListener.onLogChanged("Getting user token, done!")
                        emitter.onSuccess(token)
                    }

                    override fun onFailedTokenDownload() {
                        launchLogListener.onLogChanged("Getting user token, failed!")
                        emitter.onError(Exception(LaunchError.USER_TOKEN.code))
                    }
                })
            }
        }
    }

    /**
     * Builds the login state from one of two sources. With OAuth2, each credentials change
     * re-reads the current access token and the user name comes from the login manager. Without
     * OAuth2, the entitlements JWT is the token and the user name comes from the profile. The
     * result is published in AsyncProvider.
     */
    private fun configureLoginStateProvider(asyncProvider: AsyncProvider, oAuth2LoginManager: OAuth2LoginManager?, entitlementsProvider: EntitlementsProvider?): LoginStateProvider {
        val loginStateProvider =
            oAuth2LoginManager?.let {
                val credentialsChangedSubject = MutableSharedFlow<String?>()
                // The collector runs on Scopes.main; emit into the unbuffered flow suspends until
                // subscribers receive the token, which that coroutine tolerates.
                it.credentialsDidChangeFlow.onEach {
                    credentialsChangedSubject.emit(oAuth2LoginManager.getCurrentAccessToken())
                }.launchIn(Scopes.main)

                return@let LoginStateProvider(
                    oAuth2LoginManager.getCurrentAccessToken(),
                    credentialsChangedSubject.asSharedFlow(),
                    { oAuth2LoginManager.accessToken() },
                    { oAuth2LoginManager.getUserName() },
                )
            } ?: run {
                // One buffered value: without a buffer, tryEmit fails whenever the login state
                // provider is subscribed; the newest token replaces one not yet collected.
                val credentialsChangedSubject = MutableSharedFlow<String?>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
                // With no entitlements provider, nothing emits and the initial token is null, so
                // the state reflects a logged-out user.
                entitlementsProvider
                    ?.jwtObservable
                    ?.subscribeBy {
                        credentialsChangedSubject.tryEmit(it.value)
                    }
                    ?.ignoreDisposable()

                return@run LoginStateProvider(
                    entitlementsProvider?.jwt,
                    credentialsChangedSubject.asSharedFlow(),
                    { entitlementsProvider?.jwt },
                    { userProfile.userName },
                )
            }

        // The listener keeps the LibraryAnalytics signed-in flag in sync with later login state
        // changes.
        loginStateProvider.addLoginStateListener(MaggioStandaloneAppLoginStateListener())

        asyncProvider.loginStateProvider.set(loginStateProvider)

        return loginStateProvider
    }

    /**
     * Returns null when DataStorage gives no cache file; otherwise create() runs on the database
     * before the cache is returned.
     */
    private fun createNewsCache(): NewsCache? {
        val newsCacheFile = DataStorage.newsCacheFile(application, userProfile.storageLocation) ?: return null

        // The database is opened at the file location under the profile's storage location.
        return NewsCache(NewsCacheDatabase(NewsCacheDatabase.Location.DatabaseFile(newsCacheFile))).also {
            it.create()
        }
    }

    /**
     * Needs both a remote articles base URL and a registered NewsFeedProviderFactory; otherwise
     * both networking and settings cache slots are cleared. With no news cache, networking is
     * still set but the precachers and the settings cache are not.
     */
    private fun configureNewsNetworking(appConfig: AppConfig, asyncProvider: AsyncProvider, cronetEngine: CronetEngine) {
        // getOrSet creates the cache once and reuses it on later calls, such as continueLaunch
        // retries.
        val newsCache = asyncProvider.newsCache.getOrSet { createNewsCache() }

        val newsConfig = appConfig.newsConfig
        // newsConfig.remoteArticlesConfig must exist with a non-null download base URL, which
        // makes the `!!` below hold.
        if (newsConfig != null && newsConfig.remoteArticlesConfig?.remoteArticlesDownloadBaseUrl != null) {
            val baseUrl = newsConfig.remoteArticlesConfig!!.remoteArticlesDownloadBaseUrl

            val transformer: FeedTransformer? = appConfig.newsConfig?.feedFilterFunctionJs?.let {
                // The `!!` relies on configureAnalytics having stored the context provider during
                // initApplication, which always runs before continueLaunch reaches this method.
                FeedTransformer(it, asyncProvider.analyticsContextProvider.get()!!)
            }

            val factory: NewsFeedProviderFactory? = NewsFeedProviderFactoryHolder.factory
            // NewsFeedProviderFactoryHolder is configured in initApplication. Without a factory,
            // the slots are cleared before any networking object is built.
            if (factory == null) {
                asyncProvider.settingsNewsCache.set(null)
                asyncProvider.newsNetworking.set(null)

                return
            }

            val screenSize = maxScreenSizeForNewsCache(application)
            val networking = NewsNetworking(
                NewsNetworking.CronetConnectionProvider(cronetEngine),
                transformer,
                baseUrl,
                newsCache,
                ScaledNewsUrl(screenSize)
            )
            asyncProvider.newsNetworking.set(networking)

            // The precachers and the settings cache all need a local cache to write to.
            if (newsCache != null) {
                // NewsFeedUrls is invoked as a function to get the current feed URL list, which is
                // compared with the running precacher's.
                val newsFeedUrls = NewsFeedUrls(appConfig)

                // The running NewsOfflinePrecacher is only replaced when the feed URLs have changed.
                if (newsFeedUrls() != newsOfflinePrecacher?.newsFeedUrls) {
                    // The old precacher is stopped before the new one starts, so two precachers
                    // never run on the same cache.
                    newsOfflinePrecacher?.stop()
                    val precacher = NewsOfflinePrecacher(
                        application,
                        newsCache,
                        newsFeedUrls(),
                        networking,
                        NewsFeedsUpdatesObserver(userProfile, sharedPreferences),
                        SavedArticlesSource(asyncProvider)
                    )
                    precacher.start()
                    newsOfflinePrecacher = precacher
                }

                val manualPrecacher = ManualNewsOfflinePrecacher(
                    application,
                    newsCache,
                    networking,
                    fi.selbenix.maggio.library.ManualNewsOfflinePrecacher(appConfig, factory),
                    newsFeedUrls
                )

                asyncProvider.settingsNewsCache.set(
                    SettingsNewsCache(
                        Scopes.main,
                        LibraryAnalytics,
                        newsCache,
                        manualPrecacher
                    )
                )
            } else {
                asyncProvider.settingsNewsCache.set(null)
            }
        } else {
            asyncProvider.settingsNewsCache.set(null)
            asyncProvider.newsNetworking.set(null)
        }
    }

    /**
     * Reuses the stored engine, for example on continueLaunch retries. Otherwise it builds one on
     * the background executor and stores it before emitting. The disk cache size is 1000 * 1024 *
     * 1024L = 1,048,576,000 bytes; the first product is an Int of 1,024,000, then it is widened to
     * Long.
     */
    private fun configureNewsCronetEngine(asyncProvider: AsyncProvider): Single<CronetEngine> {
        return if (asyncProvider.newsCronetInstance.isSet) {
            asyncProvider.newsCronetInstance.single
        } else {
            Single.create { emitter: SingleEmitter<CronetEngine> ->
                backgroundExecutor.execute {
                    // The engine gets its own cache directory, news-cache, under the app cache
                    // dir.
                    val cronetEngine =
                        CronetFactory.create(
                            application,
                            false,
                            CronetFactory.CacheConfig(File(application.cacheDir, "news-cache"), 1000 * 1024 * 1024L)
                        )

                    // The slot is set before onSuccess, so any later caller takes the isSet
                    // branch.
                    asyncProvider.newsCronetInstance.set(cronetEngine)
                    emitter.onSuccess(cronetEngine)
                }
            }
        }
    }

    private fun analyticsErrorHandler(): (String) -> Unit = {
        Log.error(it)
    }

    // Personal data may be attached to events unless the user has opted out.
    private fun piiDataProvider(privacyPolicyConsent: PrivacyPolicyConsentInterface?): () -> Boolean = {
        privacyPolicyConsent?.getAcceptedKeys()?.isEmpty() != true
    }

    /**
     * Same rule as piiDataProvider: it returns false only when a consent object reports an empty
     * accepted-key list, and true when there is no consent or keys are accepted.
     */
    private fun activityPiiDataProvider(privacyPolicyConsent: PrivacyPolicyConsentInterface?): () -> Boolean = {
        privacyPolicyConsent?.getAcceptedKeys()?.isEmpty() != true
    }

    /**
     * Runs its setup once per process. If event logging is already configured, it returns the
     * stored context provider, and the `!!` assumes an earlier call stored it. Consent is passed
     * as lambdas over this call's consent object.
     */
    private fun configureAnalytics(
        asyncProvider: AsyncProvider,
        appSetInfo: AppSetInfo,
        loginStateProvider: LoginStateProvider,
        privacyPolicyConsent: PrivacyPolicyConsentInterface?
    ): AnalyticsContextProvider {
        // On repeated calls the CCPA listener and external attributes are not registered again.
        if (LibraryAnalytics.isEventLoggingConfigured()) {
            return asyncProvider.analyticsContextProvider.get()!!
        }

        // The loggers share one event URL download queue and use the user agent, or "unknown" when
        // none is available.
        val loggersAndContextProvider =
            createLoggers(
                application,
                appSetInfo,
                userProfile.httpAnalyticsConfiguration,
                URLDownloadQueue("Event logger queue", application),
                UserAgent.getUserAgent(application) ?: "unknown",
                { privacyPolicyConsent },
                { }
            )

        val loggers = loggersAndContextProvider.first
        val analyticsContextProvider = loggersAndContextProvider.second

        // Stored before the news feed holder and the feed transformer read it.
        asyncProvider.analyticsContextProvider.set(analyticsContextProvider)

        // The activity logger factory reads consent through the same lambda form as the event
        // loggers.
        val activityLoggersCreator = createActivityLoggersCreator(
            application,
            userProfile.httpAnalyticsConfiguration,
            { privacyPolicyConsent }
        )
        asyncProvider.activityLoggersCreator.set(activityLoggersCreator)

        // The screen id coordinator listens to the screen tracker and is also given to
        // LibraryAnalytics, so events carry the current screen id.
        val screenIdCoordinator = ScreenIdCoordinator()
        ScreenTrackerHolder.getScreenTracker().addListener(screenIdCoordinator)

        LibraryAnalytics.configure(
            loggers,
            analyticsSessionIdCoordinator = AnalyticsSessionIdCoordinator(),
            screenIdCoordinator = screenIdCoordinator
        )
        // Only the initial signed-in flag is set here; later changes come from
        // MaggioStandaloneAppLoginStateListener.
        LibraryAnalytics.setSignedIn(loginStateProvider.isUserLoggedIn())

        // The listener keeps CCPAOptOut current as consent changes, and the initial value is set
        // right away.
        if (privacyPolicyConsent != null) {
            CcpaPrivacyListener().also {
                privacyPolicyConsentListener = it
                privacyPolicyConsent.addListener(it)
            }
            // Opt-out means an empty accepted-key list. For example, keys [] give CCPAOptOut true,
            // and any accepted key gives false.
            val ccpaOptOut = privacyPolicyConsent.getAcceptedKeys().isEmpty()

            LibraryAnalytics.addExternalAttributes(
                mapOf(
                    "CCPAOptOut" to ccpaOptOut
                )
            )
        } else {
            // Without a consent object, the attribute is recorded as not opted out.
            LibraryAnalytics.addExternalAttributes(
                mapOf(
                    "CCPAOptOut" to false
                )
            )
        }

        PreviousScreenAnalyticsDataTrackerHolder.configure(LibraryAnalytics)

        return analyticsContextProvider
    }

    /**
     * The token is both attached to every analytics event and shown in the debug info, when a
     * debug info provider exists.
     */
    private fun setUserTokenInAnalytics(userToken: String) {
        LibraryAnalytics.addExternalAttributes(
            mapOf(
                "RichieDeviceIdentifier" to userToken
            )
        )

        // If configureAppInfoProvider has not run, the safe call skips the debug info update.
        AppDebugInfoProviderHolder.appDebugInfoProvider?.userToken = userToken
    }

    private fun setUserId(userId: String) {
        LibraryAnalytics.setUserId(userId)
    }

    /**
     * Builds a new debug info provider each call and publishes it. accessLevelAnalytics must
     * already be configured, which initApplication does just before calling this.
     */
    private fun configureAppInfoProvider(appSetInfo: AppSetInfo, loginStateProvider: LoginStateProvider) {
        AppDebugInfoProvider(
            { application },
            userAgent = UserAgent.getUserAgent(application) ?: "unknown",
            appSetIdentifier = appSetInfo.identifier
        ).also {
            // The signed-in value is captured once at configuration time.
            it.accessLevelAnalytics = accessLevelAnalytics
            it.signedIn = loginStateProvider.isUserLoggedIn()

            AppDebugInfoProviderHolder.appDebugInfoProvider = it
        }
    }

    /**
     * Installs the news article analytics aggregator only when a token gateway exists, which
     * requires an entitlements URL in the config.
     */
    private fun configureMraidContextInjection(
        tokenGateway: TokenGateway?,
        privacyPolicyConsent: PrivacyPolicyConsentInterface?,
        entitlementsProvider: EntitlementsProvider?
    ) {
        // Without a gateway, any aggregator installed earlier is left as configuredInstance.
        if (tokenGateway == null) {
            return
        }

        // The aggregator combines the user token gateway, consent and entitlements for article
        // analytics.
        NewsArticleAnalyticsDataAggregator(
            userTokenGateway = tokenGateway,
            privacyPolicyConsent = privacyPolicyConsent,
            entitlementsProvider = entitlementsProvider
        ).also {
            NewsArticleAnalyticsDataAggregator.configuredInstance = it
        }
    }

    private fun configurePicasso(cronetEngine: CronetEngine) {
        PicassoHolder.configure(application, cronetEngine)
    }

    /**
     * Falls back to the app's files dir when DataStorage gives no news directory for the profile's
     * storage location.
     */
    private fun maggioNewsDir(): String {
        return DataStorage.maggioNewsDir(application, userProfile.storageLocation)?.absolutePath
            ?: application.filesDir.absolutePath
    }

    /**
     * Returns the MraidFileProvider object itself as the function value.
     */
    private fun mraidFileProvider(): () -> File? {
        return MraidFileProvider
    }

    /**
     * Builds everything news feeds need and registers it with NewsFeedProviderFactoryHolder and
     * FeedStylingControllerHolder. The feed download queue has its own Cronet cache of 100 * 1024
     * * 1024 = 104,857,600 bytes under news-feeds. Runs in initApplication before continueLaunch,
     * so configureNewsNetworking finds the factory.
     */
    private fun configureNewsFeedProviderHolder(
        appConfig: AppConfig,
        mraidFileProvider: () -> File?,
        savedArticlesService: SavedArticlesService?,
        entitlementsProvider: EntitlementsProvider?,
        loginManager: OAuth2LoginManager?,
        analyticsContextProvider: AnalyticsContextProvider
    ) {
        val backgroundQueue = URLDownloadQueue(
            "news_feeds",
            application,
            cacheConfig = CronetFactory.CacheConfig(
                File(application.cacheDir, "news-feeds"),
                100L * 1024L * 1024L
            )
        )

        // Remove the "maggionews" directory from the files dir.
        Helpers.deleteDirectory(File(application.filesDir, "maggionews"))

        // Tab configurations come from the user profile; the URL, merge and feed config lookups
        // below are all built from this one list.
        val configurations = userProfile.tabConfigurations

        // A blank filter function counts as none. For example, "  " yields no transformer, while
        // any other non-null script is compiled with the analytics context.
        val feedTransformer: FeedTransformer? = appConfig.newsConfig?.feedFilterFunctionJs?.let {
            if (it.isBlank()) {
                null
            } else {
                FeedTransformer(it, analyticsContextProvider)
            }
        }

        val feedUrlProvider = FeedUrlLookup(configurations)
        val mergeConfigProvider = MergeConfigProvider(configurations)
        val newsFeedConfigProvider = NewsFeedConfigProvider(configurations)

        // Collects the names of tab groups of type EDITABLE_FEED. The result is null when the
        // config has no tab groups.
        val feedNames = appConfig.tabGroups?.mapNotNull {
            if (it.type != TabGroupConfig.Type.EDITABLE_FEED) {
                null
            } else {
                it.name
            }
        }

        // Impression beacons share the feed queue and its cache.
        val impressionBeaconPoster = ImpressionBeaconPoster.makeURLDownloading(backgroundQueue)
        // Merge callers wait on the asset pack. downloadAssetPack is called again here, separately
        // from the launch zip, and its result is mapped into the merge caller factory.
        val mergeCallerFactory = MergeCallerFactory(
            downloadAssetPack(appConfig).map(fi.selbenix.maggio.library.MergeCallerFactory(MergeAssetAccess.Companion)),
            Schedulers.computation(),
            URLSingleFactory.make(backgroundQueue)
        )

        NewsFeedProviderFactoryHolder.configure(
            backgroundQueue,
            mraidFileProvider,
            maggioNewsDir(),
            feedTransformer,
            feedUrlProvider,
            mergeConfigProvider,
            newsFeedConfigProvider,
            mergeCallerFactory,
            feedNames,
            impressionBeaconPoster,
            applicationLifecycle,
            entitlementsProvider,
            loginManager
        )

        // Without a saved articles service, feeds get an empty SavedArticles with no toggle
        // callback.
        val savedArticles = if (savedArticlesService != null) {
            SavedArticles(savedArticlesService.articles, ToggleArticleCallback(savedArticlesService))
        } else {
            SavedArticles()
        }
        // The 24-hour setting is read once here; the formatter keeps that value.
        val is24hFormat: Boolean = android.text.format.DateFormat.is24HourFormat(application.applicationContext)
        val formatter = DateFormatter(is24hFormat)

        val newsArticleDateFormatter = NewsArticleDateFormatter(formatter)
        val driverFactory = DriverFactory(
            articleDateFormatter = newsArticleDateFormatter,
            clock = NormalClock(),
            typefaceMetrics = TypefaceMetrics(),
            savedArticles = savedArticles
        )

        // Every controller made by the factory shares this one driverFactory, and so one clock,
        // formatter and saved articles source.
        FeedStylingControllerHolder.setFactory { FeedStylingController(driverFactory) }
    }

    /**
     * Runs after the launch zip, so the asset pack has been downloaded. If the holder is empty,
     * the HTML provider is left unconfigured.
     */
    private fun configurePaywallHtmlProvider() {
        val assetPack = AssetPackHolder.getAssetPack()
        if (assetPack != null) {
            AssetPackHtmlProvider.configure(assetPack, mraidFileProvider())
        }
    }

    /**
     * Requires the debug info provider from configureAppInfoProvider, which initApplication calls
     * just before this.
     */
    private fun configureWebViewCustomWebUserAgent() {
        AppDebugInfoProviderHolder.appDebugInfoProvider?.let {
            CustomWebViewUserAgentHolder.configureCustomWebViewUserAgent(
                application,
                appVersionBundleNumber = "2024060180",
                appName = it.appName,
                appVersionNumber = it.versionNumber
            )
        }
    }

    /**
     * A paywall is created only when the config has a paywall section and an entitlements provider
     * exists. The slot is set either way, and a null paywall clears a previous one.
     */
    private fun configurePaywall(appConfig: AppConfig, asyncProvider: AsyncProvider, entitlementsProvider: EntitlementsProvider?): NewsPaywall? {
        return if (appConfig.paywallConfiguration != null && entitlementsProvider != null) {
            val paywall = NewsPaywall.create(
                application,
                appConfig.paywallConfiguration!!.newsPaywallMeterConfig ?: NewsPaywallMeterConfig(),
                PaywallArticle(asyncProvider),
                entitlementsProvider
            )

            asyncProvider.paywall.set(paywall)

            // The purchase manager is configured only with a non-empty list of subscription
            // product identifiers.
            val productIds = appConfig.paywallConfiguration?.iapProducts?.subscriptionProducts?.map { it.identifier }
            if (!productIds.isNullOrEmpty()) {
                productDetailManagerProvider.configure(subscriptionProductIdentifiers = productIds.toTypedArray())
            }

            return paywall
        } else {
            // The null branch also clears the AsyncProvider slot, so readers do not keep a paywall
            // from an older config.
            val paywall = null
            asyncProvider.paywall.set(paywall)

            return paywall
        }
    }

    /**
     * Runs after each successful launch and on every config update. Each call builds a new token
     * refresher whose authorization identifier is read lazily from Librarian.
     */
    private fun setupBookmarks(asyncProvider: AsyncProvider) {
        val authorizationTokenRefresher =
            AuthorizationTokenRefresher(appdataNetworking, userProfile, { Librarian.getAuthorizationIdentifier(application) })

        BookmarksSetup.configureBookmarks(application, asyncProvider, userProfile, authorizationTokenRefresher, appdataNetworking)
    }

    /**
     * An existing controller only gets a new token provider. Otherwise a controller is built only
     * when the config has books and an ad manager exists. If either is missing, the slot is
     * cleared.
     */
    private fun configureBooks(appConfig: AppConfig, adManager: AdManager?, entitlementsProvider: EntitlementsProvider?) {
        val booksAreConfigured = Dependencies.hasBooks
        // Reuse requires both Dependencies.hasBooks and a controller already in the slot;
        // otherwise the checks below decide whether a controller is built.
        if (booksAreConfigured) {
            val bookLibraryController: BookLibraryController? = Provider.bookLibraryController.get()
            if (bookLibraryController != null) {
                bookLibraryController.updateTokenProvider(BooksTokenProvider(entitlementsProvider))
                return
            }
        }

        // Without books config or an ad manager, the slot is set to null and no controller is
        // built.
        if (!appConfig.hasBooksConfig || adManager == null) {
            Provider.bookLibraryController.set(null)
            return
        }

        // The resource provider, which supplies both colors and fonts, exists only when
        // booksConfig itself is non-null, independent of the hasBooksConfig check above.
        val booksResourceProvider = if (appConfig.booksConfig != null) {
            BooksResourceProvider(application, userProfile)
        } else {
            null
        }

        val bookLibraryController = BookLibraryController(
            context = application,
            adManager = adManager,
            tokenProvider = BooksTokenProvider(entitlementsProvider),
            colorProvider = booksResourceProvider,
            fontProvider = booksResourceProvider,
            appdataNetworking = appdataNetworking,
            bookLibraryControllerCallback = MaggioStandaloneAppBookLibraryCallback()
        )
        Provider.bookLibraryController.set(bookLibraryController)

        // The controller is started only after it is published, so Provider.bookLibraryController
        // already returns it while it starts.
        bookLibraryController.start()
    }

    /**
     * Needs a connection for the network steps. Saved articles are updated whether or not a
     * connection is available.
     */
    private fun performRemoteDataUpdatesOnForegrounding() {
        if (networkStateProvider.isInternetConnectionAvailable()) {
            remoteDataUpdateCoordinator.onStartedUpdatingData()

            // Inside the coroutine, the steps run in order: config and asset pack update, restart
            // check against the refreshed config, news feed update, then the books color and font
            // refresh.
            Scopes.main.launchWithOuterScope {
                appConfigUpdater.updateAppConfigAndAssetPack()
                userProfile.appConfig?.let { appConfig ->
                    AppUtils.restartAppIfIdentifierHasChanged(application, appConfig.forceForegroundRestartIdentifier)
                }
                // The coordinator started above is finished only in this completion, after
                // subscribers have been notified of the new feeds.
                newsFeedsUpdater.updateNewsFeeds(completion = {
                    updateNewsFeedsNotifier.onNewsFeedsUpdated()
                    remoteDataUpdateCoordinator.onFinishedUpdatingData()
                })
                BooksGateway.bookLibraryController()?.updateColorsAndFonts()
            }

            // Called immediately, outside the coroutine, so it does not wait for the config
            // update.
            editionsStandalone?.updateFeed()
        }

        // A no-op when no saved articles service is configured.
        updateSavedArticles()
    }

    /**
     * Needs a bookshelf list config that contains a "saved-articles" list id. Otherwise the
     * service slot is set to null and null is returned. Each list request reads the current JWT
     * through jwtProvider.
     */
    private fun configureSavedArticlesService(appConfig: AppConfig, asyncProvider: AsyncProvider, entitlementsProvider: EntitlementsProvider?): SavedArticlesService? {
        val savedArticlesConfig = appConfig.bookshelfListConfig ?: run {
            asyncProvider.savedArticlesService.set(null)
            return null
        }

        // The list id is looked up under the key "saved-articles"; a missing key disables the
        // service the same way a missing config does.
        val listId = savedArticlesConfig.getListIds()["saved-articles"] ?: run {
            asyncProvider.savedArticlesService.set(null)
            return null
        }

        val json: Json = JsonSerialization.default
        // Each new JWT triggers updateSavedArticles, which reads the service from Provider.async
        // rather than using this local one.
        entitlementsProvider?.jwtObservable?.subscribeBy {
            updateSavedArticles()
        }?.ignoreDisposable()

        // Both the API and the parser use the same default Json instance.
        val apiService = ListAPI(
            savedArticlesConfig.getBaseUrl(),
            json,
            jwtProvider = { entitlementsProvider?.jwt }
        )

        val apiParser = ListAPIParser(json)
        val apiNetworking = ListAPINetworking(
            apiService,
            URLSingleFactory.make(appdataNetworking),
            apiParser
        )

        // Parsed lists are cached under saved-articles-cache in the app cache dir.
        val service = ListAPIService(
            listId = listId,
            maxOperations = 10,
            networking = apiNetworking,
            bookshelfListParser = apiParser,
            cache = ListAPICache(File(application.cacheDir, "saved-articles-cache"))
        )

        // The service shares the toast poster used by editions and the AsyncProvider.
        val savedArticlesService = SavedArticlesService(service, toastPoster)
        asyncProvider.savedArticlesService.set(savedArticlesService)

        return savedArticlesService
    }

    /**
     * Builds the updater only when a service exists; otherwise the field keeps its previous value.
     */
    private fun configureSavedArticlesRelatedFeedsUpdater(savedArticlesService: SavedArticlesService?) {
        if (savedArticlesService != null) {
            savedArticlesRelatedFeedsUpdater =
                SavedArticlesRelatedFeedsUpdater(
                    userProfile = userProfile,
                    savedArticlesObserver = savedArticlesService.articles
                )
        }
    }

    /**
     * Resolves the app set id, then updates the config and asset pack. Launch proceeds whenever
     * the profile holds a config afterwards, whatever the update returned. Otherwise it reports a
     * failure and starts a new sync 3 seconds later.
     */
    private fun startAppConfigSync(asyncProvider: AsyncProvider): Job = Scopes.main.launchWithOuterScope {
        launchLogListener.onLogChanged("Synchronizing configuration")
        // The app set identifier is resolved before any config work; it is later passed to
        // analytics and debug info.
        val appSetInfo = AppSetIdProvider.appSetIdentifier(application).valueOrThrow()
        // The updater's result is used only for its HTTP status code when no config is available.
        val appConfigUpdaterResult = appConfigUpdater.updateAppConfigAndAssetPack()
        launchLogListener.onStepCompleted(LaunchCompletedSteps.SYNC_APP_CONFIG.value)
        launchLogListener.onLogChanged("Initializing")

        // The profile's stored config decides the outcome, not the update result.
        val appConfig = userProfile.appConfig
        if (appConfig == null) {
            // A 404 status reports APP_CONFIG_404, and any other failure reports APP_CONFIG.
            if (appConfigUpdaterResult.httpStatusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                appLaunchListener?.onAppInitializationFailed(LaunchError.APP_CONFIG_404.code)
            } else {
                appLaunchListener?.onAppInitializationFailed(LaunchError.APP_CONFIG.code)
            }
            // Retry until the app config is available
            AndroidVersionUtils.currentLooperHandler().postDelayed(3000L) {
                startAppConfigSync(asyncProvider)
            }

            // Ends this attempt; the posted retry starts a new coroutine.
            return@launchWithOuterScope
        }

        // initApplication runs synchronously before continueLaunch, so every slot continueLaunch
        // reads is set first.
        initApplication(appConfig, asyncProvider, appSetInfo)
        continueLaunch(appConfig, asyncProvider)
    }

    /**
     * The order of calls matters because later steps use earlier results. Consent is built before
     * login. Login and entitlements come before login state, login state before analytics, and
     * analytics before the news feed holder. Access level analytics comes before debug info, and
     * debug info before the WebView user agent.
     */
    private fun initApplication(appConfig: AppConfig, asyncProvider: AsyncProvider, appSetInfo: AppSetInfo) {
        launchLogListener.onLogChanged("Configuring components")

        // Saved at launch; on later foregrounds the refreshed config's identifier is passed to
        // AppUtils.restartAppIfIdentifierHasChanged.
        AppUtils.saveForceForegroundRestartIdentifier(application, appConfig.forceForegroundRestartIdentifier)

        // A null ad manager is passed on to configureBooks, which then skips books.
        val adManager = configureAdManager(appConfig)

        // Entitlements come first because the login state, saved articles, paywall, books and
        // MRAID injection all take the provider.
        val (entitlementsProvider, tokenGateway) = configureEntitlementsProvider(appConfig, asyncProvider)

        // A new consent object is built on every call and passed to login, analytics, banner ads
        // and MRAID injection.
        val privacyPolicyConsent = configurePrivacyPolicyConsent(appConfig, asyncProvider)

        // The login manager receives the consent built just above.
        val loginManager = setupOauth2Login(appConfig, asyncProvider, privacyPolicyConsent)
        // Needs both the login manager and the entitlements provider to choose its token source.
        val loginStateProvider = configureLoginStateProvider(asyncProvider, loginManager, entitlementsProvider)

        // Saved articles must exist before the news feed holder builds SavedArticles from them.
        val savedArticlesService = configureSavedArticlesService(appConfig, asyncProvider, entitlementsProvider)
        val paywall = configurePaywall(appConfig, asyncProvider, entitlementsProvider)
        // Analytics needs the login state for its initial signed-in flag and provides the context
        // the feed transformer needs.
        val analyticsContextProvider = configureAnalytics(asyncProvider, appSetInfo, loginStateProvider, privacyPolicyConsent)

        // The config itself serves as the tab group config provider.
        asyncProvider.tabGroupConfigProvider.set(appConfig)
        configureNotificationChannels()

        configureBannerAdProviders(appConfig, privacyPolicyConsent)
        // Uses the analytics context provider and saved articles service built above.
        configureNewsFeedProviderHolder(appConfig, mraidFileProvider(), savedArticlesService, entitlementsProvider, loginManager, analyticsContextProvider)
        configureSavedArticlesRelatedFeedsUpdater(savedArticlesService)

        // Must precede configureAppInfoProvider, which copies accessLevelAnalytics.
        configureAccessLevelAnalytics(entitlementsProvider, paywall)
        // Must precede configureWebViewCustomWebUserAgent, which reads the provider from its
        // holder.
        configureAppInfoProvider(appSetInfo, loginStateProvider)
        // Uses the debug info provider published on the line above.
        configureWebViewCustomWebUserAgent()
        configureGlobalUISettings(appConfig)

        // Injection is skipped when no token gateway exists, for example with no entitlements URL
        // in the config.
        configureMraidContextInjection(tokenGateway, privacyPolicyConsent, entitlementsProvider)

        configureReviewPromptManager(appConfig)
        // Books get the ad manager and entitlements from this pass.
        configureBooks(appConfig, adManager, entitlementsProvider)

        launchLogListener.onStepCompleted(LaunchCompletedSteps.INIT_APP.value)
        launchLogListener.onLogChanged("Configuring components, done!")
    }

    /**
     * Runs after initApplication and again on each retry.
     */
    private fun continueLaunch(appConfig: AppConfig, asyncProvider: AsyncProvider) {
        launchLogListener.onLogChanged("Continue launching")
        // The zip waits for all six sources and fails on the first error. Only the user token
        // (third) and Cronet engine (sixth) are used on success. Setup that needs the asset pack,
        // the engine or the analytics context runs first. Then the listener is told the app is
        // ready, the session starts, launch is recorded, content refreshes and the first launch is
        // registered. Arguments are built eagerly, so prepareEditions can return an immediate
        // error.
        Singles.zipToTuple(
            firebaseTokenUpdateListener.ensureFirebaseId(),
            downloadAssetPack(appConfig),
            getUserToken(),
            waitForAppLaunchEntitlementsRefresh,
            prepareEditions(appConfig, asyncProvider),
            configureNewsCronetEngine(asyncProvider)
        ).observeOn(
            UiScheduler.scheduler
        ).subscribeBy(
            onSuccess = { (_, _, userToken, _, _, cronetEngine) ->
                setUserTokenInAnalytics(userToken)
                configurePaywallHtmlProvider()
                configurePicasso(cronetEngine)
                configureNewsNetworking(appConfig, asyncProvider, cronetEngine)
                setupBookmarks(asyncProvider)

                launchLogListener.onLogChanged("App ready to launch")
                launchLogListener.onStepCompleted(LaunchCompletedSteps.APP_READY_TO_LAUNCH.value)
                appLaunchListener?.onAppReadyToLaunch()

                analyticsStartSession()
                onAppLaunched()
                refreshContentAfterLaunch()
                registerLaunchEvent()
            },
            onError = {
                Log.error("Could not get everything required for launch, retrying")
                appLaunchListener?.onAppInitializationFailed(it.message ?: LaunchError.UNKNOWN.code)

                assetPackDownloadRetryHandler.postDelayed(5000L) {
                    // Each retry re-subscribes every source. The entitlements gate, the Cronet
                    // slot and any editions instance from the earlier attempt are reused rather
                    // than rebuilt.
                    continueLaunch(
                        appConfig,
                        asyncProvider
                    )
                }
            }
        )
    }

    /**
     * First-launch registration runs off the main thread because it only touches preferences.
     */
    private fun registerLaunchEvent() {
        backgroundExecutor.execute {
            registerFirstLaunchIfNeeded(sharedPreferences)
        }
    }

    /**
     * Maps the downloader's boolean result to the held asset pack. False fails with the ASSET_PACK
     * code as the message, which becomes the launch error code. True with an empty holder fails
     * with a different message.
     */
    private fun downloadAssetPack(appConfig: AppConfig): Single<AssetPack> {
        launchLogListener.onLogChanged("Downloading asset pack")
        return assetPackDownloader.downloadAssetPack(application, appConfig.assetPackManifestUrl).map {
            // A false result is thrown inside map, so it surfaces as the Single's error rather
            // than an exception at the call site.
            if (!it) {
                launchLogListener.onLogChanged("Downloading asset pack, failed!")

                Log.error("could not get asset pack")
                throw Exception(LaunchError.ASSET_PACK.code)
            }

            launchLogListener.onStepCompleted(LaunchCompletedSteps.DOWNLOAD_ASSET_PACK.value)
            launchLogListener.onLogChanged("Downloading asset pack, done!")
            // The pack is read from AssetPackHolder, so success depends on the downloader having
            // stored it there.
            AssetPackHolder.getAssetPack() ?: throw Exception("Asset pack fetch succeeded but no asset pack found")
        }
    }

    /**
     * Runs for every config update emission after init. It keeps the existing ad manager, rebuilds
     * consent, flushes deferred notification requests and reconfigures bookmarks. Other components
     * keep what initApplication gave them.
     */
    private fun onAppConfigUpdated(appConfig: AppConfig, asyncProvider: AsyncProvider) {
        // A no-op once an ad manager is set; it only creates one if the earlier config had no app
        // id.
        configureAdManager(appConfig)
        configurePrivacyPolicyConsent(appConfig, asyncProvider)
        NotificationRequestHandler.sendDeferredRequests()
        setupBookmarks(asyncProvider)
    }

    /**
     * The safe calls make this a no-op before the AsyncProvider exists; an empty slot value also
     * skips the update.
     */
    private fun updateSavedArticles() {
        Provider.async?.savedArticlesService?.get {
            it.value?.update()
        }
    }

    /**
     * The tint color is resolved for the theme current at configuration time and is not
     * re-resolved when the theme changes.
     */
    private fun configureGlobalUISettings(appConfig: AppConfig) {
        appConfig.colorsConfiguration?.libraryTintColor?.let {
            CommonIntentLauncher.configureCommonIntentLauncher(it.colorForCurrentTheme(application))
        }
    }

    /**
     * Recomputes CCPAOptOut on each consent change from the accepted keys alone, ignoring the IAB
     * and US strings. For example, an empty list sets it to true.
     */
    private class CcpaPrivacyListener : PrivacyPolicyConsentListener {
        override fun onPrivacyPolicyChanged(iabString: String, usString: String, acceptedKeys: List<String>) {
            LibraryAnalytics.addExternalAttributes(
                mapOf(
                    "CCPAOptOut" to acceptedKeys.isEmpty()
                )
            )
        }
    }

    /**
     * Any state other than LOGGED_OUT counts as signed in.
     */
    private class MaggioStandaloneAppLoginStateListener : LoginStateProvider.Listener {
        override fun onUserLoggedInStatusChanged(loginState: LoginStateProvider.LoginState) {
            LibraryAnalytics.setSignedIn(loginState != LoginStateProvider.LoginState.LOGGED_OUT)
        }
    }

    /**
     * Declares no members, so every member of BookLibraryController.Callback runs its default
     * implementation.
     */
    private class MaggioStandaloneAppBookLibraryCallback : BookLibraryController.Callback
}
