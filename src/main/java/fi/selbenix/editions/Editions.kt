/*
 * Editions builds and wires up the editions SDK in two stages. Construction runs init, which
 * creates everything that does not need the appconfig, stores the appconfig, and registers the
 * single instance in EditionsHolder. Calling initialize then runs performInit. That fetches the
 * appconfig and builds, in order, the catalog provider, the edition providers, the AdManager,
 * Maggio, the analytics writers and the IssueDownloader, and finally completes isInitCompleted.
 * Some collaborators built in init receive adManagerProvider and issueDownloaderProvider before
 * those holders have a value, and updateFeed waits on isInitCompleted, so it only runs after a
 * successful performInit.
 */
package fi.selbenix.editions

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager

import fi.selbenix.ads.AdManager
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.UpdatableUiTokenProvider
import fi.selbenix.common.UserAgent
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.EditionsConfig
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.RxJavaUtils
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.internal.AppConfigUpdater
import fi.selbenix.editions.internal.DownloadedEditionsManagerImpl
import fi.selbenix.editions.internal.DownloadedEditionsProviderImpl
import fi.selbenix.editions.internal.EditionCoverProviderImpl
import fi.selbenix.editions.internal.EditionPresenterImpl
import fi.selbenix.editions.internal.EditionProductsProviderImpl
import fi.selbenix.editions.internal.EditionProviderImpl
import fi.selbenix.editions.internal.EditionUpdater
import fi.selbenix.editions.internal.EditionsDiskUsageProviderImpl
import fi.selbenix.editions.internal.EventSink
import fi.selbenix.editions.internal.KeepInCachePolicy
import fi.selbenix.editions.internal.OnDiskEditionsUpdater
import fi.selbenix.editions.internal.ads.EpaperAdPlacementMode
import fi.selbenix.editions.internal.ads.getEpaperAdPlacementMode
import fi.selbenix.editions.internal.entitlements.DownloadInfoProvider
import fi.selbenix.editions.internal.event.AnalyticsEventWriter
import fi.selbenix.editions.internal.event.DummyListener
import fi.selbenix.editions.internal.event.EventWriter
import fi.selbenix.editions.internal.event.HttpEventLoggerWrapper
import fi.selbenix.editions.internal.event.MultiEventWriter
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.service.injectEnableCrosswords
import fi.selbenix.editions.internal.service.injectPreplacedAdsMode
import fi.selbenix.editions.internal.util.AdsPrivateApi
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.maggio.reader.model.VariantConfigurator
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

import java.util.UUID
import java.util.concurrent.Executor

/**
 * Only one instance may exist per hosting process: init throws AssertionError when
 * EditionsHolder.instance is already set.
 */
public class Editions {

    /**
     * Stays null until performInit gets past both the appconfig check and the catalog provider
     * check; it keeps its value even if a later step in performInit fails.
     */
    public var editionProvider: EditionProvider? = null
        private set

    public var editionProductsProvider: EditionProductsProvider? = null
        private set

    /**
     * Assigned in init, so it is usable right after construction, before initialize is called.
     */
    public lateinit var downloadedEditionsProvider: DownloadedEditionsProvider
        private set

    public lateinit var editionCoverProvider: EditionCoverProvider
        private set

    /**
     * Replaced by setConfiguration; the IssueDownloader reads maxZoomFactor from this field on
     * every call, so a new value reaches it without re-initialising.
     */
    private var configuration: EditionsConfiguration

    public lateinit var downloadedEditionsManager: DownloadedEditionsManager
        private set

    public lateinit var editionPresenter: EditionPresenter
        private set

    /**
     * Copied once at construction and never updated, so a storage location passed to
     * setConfiguration later does not change it.
     */
    private val storageLocation: StorageOption

    public lateinit var editionsDiskUsageProvider: EditionsDiskUsageProvider
        private set

    private val appId: String
    /**
     * A wrapper whose inner provider updateTokenProvider swaps; DownloadInfoProvider receives this
     * wrapper, so a swap also reaches code built during performInit.
     */
    private var tokenProvider: UpdatableUiTokenProvider
    private val analyticsListener: AnalyticsListener?
    private val application: Application?
    private val context: Context
    /**
     * Filesystem executor shared with the disk usage provider for background work;
     * mainThreadExecutor is used for callbacks.
     */
    private val fsBackgroundExecutor: Executor = ExecutorPool.fsExecutor
    private val mainThreadExecutor: UiThreadExecutor = UiThreadExecutor

    /**
     * These lateinit fields are all assigned in init, before any public method can run.
     */
    private lateinit var appdataNetworking: AppdataNetworking
    private lateinit var applicationLifecycle: ApplicationLifecycle
    private lateinit var appconfigStore: AppconfigStore<EditionsConfig>
    private lateinit var appConfigUpdater: AppConfigUpdater<EditionsConfig>
    /**
     * Assigned only inside performInit; updateFeed touches it only after isInitCompleted emits,
     * which happens after this assignment.
     */
    private lateinit var editionUpdater: EditionUpdater

    private lateinit var onDiskEditionsProvider: OnDiskEditionsProvider

    private var onDiskEditionsUpdater: OnDiskEditionsUpdater? = null
    private var preferences: SharedPreferences? = null

    /**
     * Emits once, after the whole of performInit succeeds; initialize uses hasValue to skip
     * re-running, and updateFeed subscribes to wait for it.
     */
    private val isInitCompleted: SingleSubject<Unit> = SingleSubject.create()
    /**
     * Handed to the presenter and the downloaded-editions manager before it holds a value; it is
     * filled either by the AdManager constructor or inside performInit.
     */
    private val adManagerProvider: ProviderSingleWrapper<AdManager> = ProviderSingleWrapper()
    private val issueDownloaderProvider: ProviderSingleWrapper<IssueDownloader> = ProviderSingleWrapper()

    /**
     * Passed to ApplicationLifecycle in init.
     */
    private val applicationLifecycleListener: ApplicationLifecycle.Callbacks =
            object : ApplicationLifecycle.Callbacks {
                override fun onAppToForeground() {
                }

                // analyticsEventWriter is null until performInit succeeds, so going to the
                // background before then flushes nothing.
                override fun onAppToBackground() {
                    analyticsEventWriter?.logPendingEvents()
                }
            }

    /**
     * Holds the init currently in flight, so overlapping performInit calls share one appconfig
     * fetch; it is cleared when that Single terminates, so a failed init can be retried.
     */
    private var initSubject: SingleSubject<Boolean>? = null

    private var analyticsEventWriter: AnalyticsEventWriter? = null

    /**
     * The [AdManager] is created during [initialize] from the richieAppId found in the appconfig.
     */
    public constructor(
            appId: String,
            tokenProvider: TokenProvider,
            analyticsListener: AnalyticsListener?,
            application: Application,
            configuration: EditionsConfiguration = EditionsConfiguration(1.0f),
            networking: AppdataNetworking? = null,
    ) {
        this.appId = appId
        this.tokenProvider = UpdatableUiTokenProvider(tokenProvider)
        this.analyticsListener = analyticsListener
        this.application = application
        this.context = application.applicationContext
        this.configuration = configuration
        this.storageLocation = configuration.storageLocation
        // init must run after the assignments above, because it reads context, storageLocation and
        // adManagerProvider.
        init(networking)
    }

    /**
     * Uses the given [adManager] instead of creating one from the appconfig.
     * setUsesSlotAds is only called on AdManager instances that Editions creates itself.
     */
    public constructor(
            appId: String,
            tokenProvider: TokenProvider,
            analyticsListener: AnalyticsListener?,
            context: Context,
            adManager: AdManager,
            configuration: EditionsConfiguration = EditionsConfiguration(1.0f),
            networking: AppdataNetworking? = null,
    ) {
        this.appId = appId
        this.tokenProvider = UpdatableUiTokenProvider(tokenProvider)
        this.analyticsListener = analyticsListener
        this.application = null
        this.context = context
        this.configuration = configuration
        this.storageLocation = configuration.storageLocation
        // Set before init so init can take its networking from this AdManager when no networking
        // argument is given.
        adManagerProvider.set(adManager)
        init(networking)
    }

    /**
     * Returns null when the issue list URL template, the orgs list or the catalog database
     * directory is missing. Every ".json" in the template becomes ".sqlite3", so
     * "orgs/issues.json" becomes "orgs/issues.sqlite3".
     */
    private fun configureEditionsListProvider(
            config: EditionsConfig,
            networking: AppdataNetworking
    ): EditionsDatabaseListProvider? {
        val editionsIssueListUrlTemplate = config.editionsIssueListUrlTemplate ?: return null
        val editionsOrgs = config.editionsOrgs ?: return null
        val databaseDir = DataStorage.catalogDatabaseDir(context, storageLocation) ?: return null
        return EditionsDatabaseListProvider(
                databaseDir.absolutePath,
                editionsIssueListUrlTemplate.replace(".json", ".sqlite3"),
                editionsOrgs.toList(),
                networking,
        )
    }

    /**
     * The !! throws if no display is available. The preplaced-ads flag is true only when the mode
     * is DYNAMIC.
     */
    private fun configureMaggio(mode: EpaperAdPlacementMode, enableCrosswords: Boolean, adManager: AdManager) {
        val display = AndroidVersionUtils.display(context)!!
        Maggio.configureInstance(adManager, display, context)

        Maggio.getInstance().let { maggio ->
            injectPreplacedAdsMode(maggio, mode == EpaperAdPlacementMode.DYNAMIC)
            injectEnableCrosswords(Maggio.getInstance(), enableCrosswords)
        }
    }

    /**
     * Runs on the filesystem coroutine context and deletes every file ending in "issues.json" next
     * to the issues JSON file. Exceptions are swallowed so init continues even if cleanup fails.
     */
    private suspend fun deleteJsonCatalogs() = withOuterScopeContext(CoroutineContexts.fs) {
        try {
            DataStorage.issuesJsonFile(context, storageLocation)?.parentFile?.listFiles()?.forEach {
                if (it.name.endsWith("issues.json")) it.delete()
            }
        } catch (e: Exception) {}
    }

    private fun init(networking: AppdataNetworking?) {
        // The lifecycle listener is created before the single-instance check, so a second
        // construction still creates one before it throws.
        RxJavaUtils.setUndeliverableExceptionHandler()

        applicationLifecycle = ApplicationLifecycle(applicationLifecycleListener)

        if (EditionsHolder.instance != null) {
            throw AssertionError("Only one instance of Editions can be created during the lifetime of the hosting application")
        }

        onDiskEditionsProvider = OnDiskEditionsProvider(context, UiThreadExecutor, ExecutorPool.fsExecutor, storageLocation)

        // Uses the networking argument if given, otherwise the AdManager's networking, otherwise a
        // new AppdataNetworkingImpl. With the Application constructor no AdManager is set yet, so
        // that path reaches the last option unless networking is passed in.
        this.appdataNetworking = networking ?: (adManagerProvider.get()
                ?.let { AdsPrivateApi.appdataNetworking(it) }
                ?: AppdataNetworkingImpl(context))

        preferences = AndroidVersionUtils.legacyPreferences(context)
        // The appconfig is kept in its own preferences file, and the same SharedPreferences
        // instance is given to the updater.
        val sharedPreferences = context.getSharedPreferences("richie-editions-appconfig", Context.MODE_PRIVATE)
        appconfigStore = AppconfigStore(EditionsConfig.serializer(), sharedPreferences)
        appConfigUpdater = AppConfigUpdater(context, appId, appdataNetworking, appdataNetworking, appconfigStore, sharedPreferences, NetworkStateProvider(context))

        downloadedEditionsProvider = DownloadedEditionsProviderImpl(onDiskEditionsProvider)
        editionCoverProvider = EditionCoverProviderImpl(
                appdataNetworking,
                context,
                {
                    // Without an Application instance the connection is assumed to be available
                    val connectivityManager = application?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    connectivityManager?.let { AndroidVersionUtils.isInternetConnectionAvailable(it) } ?: true
                },
                object : KeepInCachePolicy {
                    // Null until prepare runs, so keepInCache returns false for every id before
                    // the first prepare.
                    private var downloadedEditions: Collection<UUID>? = null

                    override fun keepInCache(id: UUID): Boolean {
                        return downloadedEditions?.contains(id) ?: false
                    }

                    override fun prepare() {
                        // Takes a snapshot of downloaded edition ids, so editions downloaded after
                        // this call are not kept until prepare runs again.
                        downloadedEditions = downloadedEditionsProvider.downloadedEditions().map { it.id }
                    }
                })

        editionPresenter = EditionPresenterImpl(context, onDiskEditionsProvider, downloadedEditionsProvider, issueDownloaderProvider)
        downloadedEditionsManager = DownloadedEditionsManagerImpl(context, downloadedEditionsProvider, mainThreadExecutor, adManagerProvider, issueDownloaderProvider)
        editionsDiskUsageProvider = EditionsDiskUsageProviderImpl(context, storageLocation, mainThreadExecutor, fsBackgroundExecutor)

        // Registered last, so if an earlier step throws, no instance is recorded and the
        // single-instance check still passes next time.
        EditionsHolder.instance = this
    }

    @SuppressLint("CheckResult")
    private fun performInit(): Single<Boolean> {
        // A call made while an init is in flight returns the same subject instead of starting a
        // second appconfig update.
        initSubject?.let { return it }

        val subject = SingleSubject.create<Boolean>()

        appConfigUpdater.updateAppConfig {
            Scopes.main.launchWithOuterScope {
                // Reads whatever appconfig the store holds once the updater calls back; only a
                // null value here is treated as a failure.
                val config = appconfigStore.appconfig
                if (config == null) {
                    RichieErrorReporting.addBreadcrumb("Editions initialization: Failed to get appconfig.")
                    // Each failure path completes only subject, never isInitCompleted, so
                    // updateFeed callers keep waiting and a later initialize starts over.
                    subject.onSuccess(false)
                    return@launchWithOuterScope
                }

                // Old JSON catalogs are removed and the on-disk list refreshed before the SQLite
                // catalog provider and its updaters are built on top of them.
                deleteJsonCatalogs()

                onDiskEditionsProvider.refresh()

                val editionsListProvider = configureEditionsListProvider(config, appdataNetworking)
                if (editionsListProvider == null) {
                    RichieErrorReporting.addBreadcrumb("Editions initialization: Failed to create editions catalog provider.")
                    subject.onSuccess(false)
                    return@launchWithOuterScope
                }

                editionUpdater = EditionUpdater(editionsListProvider, onDiskEditionsProvider)
                editionProvider = EditionProviderImpl(editionsListProvider)
                editionProductsProvider = EditionProductsProviderImpl(editionsListProvider)
                // The casts hold because init creates exactly these concrete implementation types.
                onDiskEditionsUpdater = OnDiskEditionsUpdater(
                        editionsListProvider,
                        onDiskEditionsProvider,
                        downloadedEditionsManager as DownloadedEditionsManagerImpl,
                        editionPresenter as EditionPresenterImpl)

                // A constructor-supplied AdManager is used as is. Otherwise one is created from
                // richieAppId, which needs the Application that only the first constructor stores.
                var adManager = adManagerProvider.get()
                if (adManager == null) {
                    if (application != null) {
                        val richieAppId = config.richieAppId
                        if (richieAppId == null) {
                            RichieErrorReporting.addBreadcrumb("Editions initialization: richieAppId not found in appconfig, if you have an AdManager instance pass it to the Editions constructor.")
                            subject.onSuccess(false)
                            return@launchWithOuterScope
                        }

                        adManager = AdManager.create(application, richieAppId, storageLocation, appdataNetworking)
                        adManagerProvider.set(adManager)
                        adManager.setUsesSlotAds()
                    }

                    if (adManager == null) {
                        RichieErrorReporting.addBreadcrumb("Editions initialization: could not create AdManager instance due to missing Application instance.")
                        subject.onSuccess(false)
                        return@launchWithOuterScope
                    }
                }

                // A missing enableCrosswords value counts as false.
                configureMaggio(getEpaperAdPlacementMode(config.epaperAdPlacementMode), config.enableCrosswords ?: false, adManager)

                val metadataUrl = config.editionsIssueMetadataUrl
                val variants = VariantConfigurator.buildPrioritizedSupportedVariantsList(context)
                val entitlementHelper = DownloadInfoProvider(metadataUrl, appdataNetworking, tokenProvider, variants)

                val analyticsListener = analyticsListener ?: DummyListener()
                // linkedSetOf keeps insertion order, so the EventSink always comes first and the
                // HTTP logger, added only when analyticsConfig is present, comes second.
                val eventWriters = linkedSetOf<EventWriter>(EventSink(analyticsListener))
                httpEventLogger(config.analyticsConfig)?.let {
                    eventWriters.add(HttpEventLoggerWrapper(it))
                }

                // Comparing with true maps a missing value to false.
                val analyticsIncludeDurationMeasure = (config.analyticsIncludePageviewDuration == true)

                val eventWriter = AnalyticsEventWriter(analyticsIncludeDurationMeasure, MultiEventWriter(eventWriters))
                analyticsEventWriter = eventWriter

                issueDownloaderProvider.set(IssueDownloader(
                        context,
                        storageLocation,
                        object : IssueDownloader.ConfigProvider {
                            // The key and IV come from the appconfig captured for this init run;
                            // later appconfig changes do not reach them.
                            override fun dataEncryptionKey() = config.key
                            override fun dataEncryptionIv() = config.iv
                            override fun isDebug() = false
                            override fun issueMaxZoomFactor(): Float = configuration.maxZoomFactor
                        },
                        object : IssueDownloader.EventListener {},
                        EditionsCallbacks(),
                        EditionsCallbacks(),
                        onDiskEditionsProvider,
                        entitlementHelper,
                        eventWriter,
                ))

                // isInitCompleted is completed before the caller's subject, so queued updateFeed
                // requests are released before initialize's completion runs.
                isInitCompleted.onSuccess(Unit)
                subject.onSuccess(true)
            }
        }

        initSubject = subject
        // doFinally clears initSubject once the subscriber's Single terminates; after a success,
        // initialize short-circuits on isInitCompleted, so performInit does not run again.
        return subject.doFinally {
            initSubject = null
        }
    }

    /**
     * Returns null when there is no HTTP analytics configuration. Otherwise onCreate is called
     * before startSession, and "unknown" stands in for a missing user agent.
     */
    private fun httpEventLogger(configuration: HttpAnalyticsConfiguration?): HttpEventLogger? {
        configuration ?: return null
        val httpEventLogger = HttpEventLogger(
                configuration,
                null,
                URLDownloadQueue("Editions event logger queue", context),
                UserAgent.getUserAgent(context) ?: "unknown",
                EditionsCallbacks(),
                null)
        httpEventLogger.onCreate(context)
        httpEventLogger.startSession()

        return httpEventLogger
    }

    /**
     * When init has already succeeded, completion is called synchronously with true. Otherwise it
     * is called with performInit's result, true or false.
     */
    public fun initialize(completion: (Boolean) -> Unit) {
        if (isInitCompleted.hasValue()) {
            completion(true)
            return
        }

        performInit().subscribeBy(
                onSuccess = completion
        )
    }

    /**
     * A storage location change only logs a warning; storageLocation keeps its constructor value,
     * while other settings such as maxZoomFactor take effect immediately.
     */
    public fun setConfiguration(configuration: EditionsConfiguration) {
        if (this.configuration.storageLocation != configuration.storageLocation) {
            Log.warn(EditionsCallbacks())
        }

        this.configuration = configuration
    }

    /**
     * If initialization never succeeds, isInitCompleted never emits and completion is never
     * called.
     */
    public fun updateFeed(completion: (Boolean) -> Unit) {
        isInitCompleted.subscribeBy(
                onSuccess = {
                    editionUpdater.updateEditions(completion)
                }
        )
    }

    /**
     * Only the inner provider of the existing wrapper changes, so every holder of the wrapper sees
     * the new provider.
     */
    public fun updateTokenProvider(tokenProvider: TokenProvider) {
        this.tokenProvider.tokenProvider = tokenProvider
    }
}
