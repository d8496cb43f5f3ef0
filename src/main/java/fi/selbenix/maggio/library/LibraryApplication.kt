package fi.selbenix.maggio.library

import android.app.Application
import android.content.Context
import android.text.TextUtils
import com.jakewharton.processphoenix.ProcessPhoenix
import fi.selbenix.common.Assertions
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.richiefetch.Fetch
import fi.selbenix.common.rx.RxJavaUtils
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.notifications.PushNotificationConfigProvider
import fi.selbenix.maggio.library.service.AppConfigUpdater
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContextHolder
import fi.selbenix.maggio.library.util.PicassoHolder
import fi.selbenix.maggio.reader.rendering.IssueRenderingLifecycle
import java.io.File
import java.util.Locale

/**
 * Library's application class.
 */
class LibraryApplication : Application() {
    private val maggioStandalone = MaggioStandalone

    /**
     * Initializes and sets up the application.
     */
    override fun onCreate() {
        // The phoenix process exists only to relaunch the app, so it must not build the static
        // provider, crash reporting or the standalone app a second time.
        super.onCreate()

        // This prevents executing this block of code multiple times in a row when we restart the app process.
        // We only want it to run once when the application process is first created.
        if (ProcessPhoenix.isPhoenixProcess(this)) {
            return
        }

        // Must run before anything reads Provider.getStatic(), since the static provider is
        // installed inside this call.
        setUpBaseConfigurations(this)

        val userProfile = Provider.static.userProfile
        val storageLocation = userProfile.storageLocation

        // the information about the storage being available or not, comes from the user profile, which gets
        // initialized by the static provider, therefore this MUST be called right after the user profile initialization.
        if (DataStorage.isUsingSdCardStorageButIsNotAvailable(storageLocation, this)) {
            // When the SD card storage is missing, the standalone app is never created, so its
            // state stays at SD_CARD_MISSING and no launch listener is attached.
            maggioStandalone.setSdCardMissing()
        } else {
            maggioStandalone.create(this)
        }
    }

    /**
     * Pleases the Garbage Collector when the Android OS is running low on memory.
     * @param level Level of urgency.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)

        // The cache is delivered asynchronously, so clearing happens after this method returns and
        // regardless of the trim level.
        PicassoHolder.lruCache
            .subscribeBy { cache -> cache.clear() }
    }

    /**
     * Sets the debug and release configurations.
     * @param application Essentially the library being developed.
     */
    private fun setUpBaseConfigurations(application: Application) {
        RxJavaUtils.setUndeliverableExceptionHandler()

        // Reads the legacy preferences on its own, before the shared instance below is created.
        DebugMode.setDebugModeIfNeeded(application, AndroidVersionUtils.legacyPreferences(application))

        val userProfile = UserProfile.newInstance(application)

        val legacyPreferences = AndroidVersionUtils.legacyPreferences(application)
        val networking = AppdataNetworkingImpl(application)
        val urlAsync = UrlAsyncFactory(networking)
        val fetch = Fetch(application.filesDir, File(application.filesDir, "fetch-temp"), networking)
        val pushNotificationPersistedReplicationConfigProvider = PushNotificationConfigProvider(userProfile)
        val notificationsManager =
            NotificationsManager(application, userProfile, legacyPreferences, pushNotificationPersistedReplicationConfigProvider)
        val downloadQueue = URLDownloadQueue("Native request queue", application)
        val localNewsFeedIdListManager = LocalNewsFeedIdListManager(legacyPreferences)

        val assetPackDownloader = AssetPackDownloader(fetch)
        val appConfigUpdater = AppConfigUpdater(
            application,
            application.packageName,
            userProfile,
            application.getString(R.string.m_distribution_service_endpoint),
            urlAsync,
            assetPackDownloader
        )
        // Everything built above is handed over as one static provider, so later code reaches
        // these single instances through Provider rather than constructing its own.
        Provider.static = (
            StaticProvider(
                userProfile,
                legacyPreferences,
                pushNotificationPersistedReplicationConfigProvider,
                notificationsManager,
                networking,
                urlAsync,
                downloadQueue,
                assetPackDownloader,
                appConfigUpdater,
                localNewsFeedIdListManager
            )
        )

        // The storage location is read once, when crash reporting is set up, so a later change in
        // the user profile does not move the crash log.
        setUpCrashReporting(application, userProfile) { userProfile.storageLocation }

        IssueRenderingLifecycle.loadNativeLibraries()

        // The log level comes from an integer resource, so each build can set it without code
        // changes.
        Log.level = application.resources.getInteger(R.integer.m_richie_log_level)

        LibraryDeployment.setAssertDebugMode()

        // getPreferredLocale also changes the JVM default locale as a side effect, so it must stay
        // before code that formats with the default locale.
        LocaleContextHolder.INSTANCE.configure(application, getPreferredLocale(application))
    }

    /**
     * Sets up the crash report system.
     * @param application Essentially the library being developed.
     * @param userProfile The user profile whose app config drives remote reporting.
     * @param storageLocationProvider Provides the storage location for the crash log.
     */
    private fun setUpCrashReporting(
        application: Application,
        userProfile: UserProfile,
        storageLocationProvider: (() -> StorageOption),
    ) {
        val storageLocation = storageLocationProvider.invoke()
        Librarian.setUpCrashReportSystem(application, storageLocation)

        // Every assertion failure is reported with the same fixed message and no exception, so
        // reports do not tell failures apart.
        Assertions.setAssertionCallback { _: AssertionError -> Librarian.reportError("Assertion failure", null) }

        setRemoteReportingConfig(userProfile)

        // Reporting is configured once now and again on every app config update; the subscription
        // is kept for the whole process lifetime.
        userProfile.appConfigUpdated.subscribeBy {
            setRemoteReportingConfig(userProfile)
        }.ignoreDisposable()
    }

    /**
     * Sets up the crash report config.
     * @param userProfile The user profile whose app config drives remote reporting.
     */
    private fun setRemoteReportingConfig(userProfile: UserProfile) {
        val appConfig = userProfile.appConfig
        var config = appConfig?.remoteReporting
        // A missing app config or remote reporting section becomes an empty list, so the reporter
        // always gets a non-null config.
        if (config == null) {
            config = listOf()
        }
        Librarian.setRemoteReportingConfig(config)
    }

    /**
     * Reads the preferred language localization found in resources. If no locale preferences are found, the default
     * environment setting will be used.
     *
     * @param context Essentially the library being developed.
     * @return The locale to support the environment's setting.
     */
    private fun getPreferredLocale(context: Context): Locale? {
        val preferredLocaleTag = context.getString(R.string.m_config_preferred_locale)

        // An empty preferred locale resource means no override, and the system locale stays in
        // effect.
        if (TextUtils.isEmpty(preferredLocaleTag)) {
            Log.debug("No preferred locale found, skipping override.")
            return null
        }

        val accepted = context.resources.getStringArray(R.array.m_config_accepted_locales)
        // Only tags listed in the accepted locales array are applied; anything else is logged and
        // ignored.
        if (!accepted.contains(preferredLocaleTag)) {
            Log.warn("Locale '$preferredLocaleTag' not found in accepted locales, skipping override.")
            return null
        }

        Log.debug("Setting locale: $preferredLocaleTag")
        // The tag is passed as the language argument, so it is used as written and not parsed as a
        // full language tag with a region.
        val preferredLocale = Locale(preferredLocaleTag)
        Locale.setDefault(preferredLocale)
        return preferredLocale
    }
}
