package fi.selbenix.ads;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.ads.interfaces.AdManagerListening;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.ads.interfaces.SlotAds;
import fi.selbenix.common.ApplicationLifecycle;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.KeyValueStore;
import fi.selbenix.common.Log;
import fi.selbenix.common.NormalClock;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.networking.AppdataNetworkingImpl;
import fi.selbenix.common.rx.RxJavaUtils;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.common.utils.RichieErrorReporting;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>The main API access class of Richie Ads library.</p>
 * <p>
 * <p>The AdManager enables loading second screen and slot ads.</p>
 * <p>
 * <p>Usage of the library starts by creating an AdManager instance.<br>
 * The constructor should be called only once per Application instance.
 */
@SuppressWarnings({"UnnecessaryInterfaceModifier", "DanglingJavadoc"})
public final class AdManager extends AdManagerInternal implements AdLoading, AdManagerListening, SlotAds {

    public interface SlotListener {
        /**
         * Callback for when all ads for slot flights have been downloaded to the media player instance.
         */
        public void onAllAdsDownloaded();
    }

    /**
     * PersistentListener is used to get progress and state information about ad loading operation.
     * AdManager retains these objects until they are explicitly removed,
     * and are thus not suitable for screen specific listeners that need to be deregistered when a screen is destroyed.
     */
    public abstract static class PersistentListener {

        /**
         * Triggered when the download of the ad starts.
         *
         * @param containerId Ad container identifier.
         * @param containerDir Ad container directory.
         */
        public void onDownloadStarted(String containerId, File containerDir) {
        }

        /**
         * Triggered when the download of the ad is in progress.
         *
         * @param containerId Ad container identifier.
         * @param containerDir Ad container directory.
         * @param read        Bytes downloaded.
         * @param total       Total bytes to download.
         */
        public void onDownloadProgress(String containerId, File containerDir, long read, long total) {
        }

        /**
         * Triggered when copying the local copy of the ad starts.
         *
         * @param containerId Ad container identifier.
         * @param containerDir Ad container directory.
         */
        public void onLocalCopyStarted(String containerId, File containerDir) {
        }

        /**
         * Triggered when the loading of the ad has started completely.
         *
         * @param containerId Ad container identifier.
         * @param containerDir Ad container directory.
         */
        public void onLoadStarted(@NonNull String containerId, @NonNull File containerDir) {
        }

        /**
         * Triggered when the loading of the ad has been finished.
         *
         * @param containerId Ad container identifier.
         * @param containerDir Ad container directory.
         */
        public void onLoaded(String containerId, File containerDir) {
        }

        /**
         * Triggered when the downloading of the loaded ad fails.
         *
         * @param containerId Ad container identifier.
         * @param containerDir Ad container directory.
         */
        public void onLoadFailed(String containerId, File containerDir) {
        }
    }

    // Changing this version moves slot ads to new URLs and file names, so files cached under the
    // old version are never read. With 2 the selector comes from
    // "slots/v2/android/<id>/adselector.js" and is stored as "adselectorv2.js".
    private static final int AD_SELECTOR_VERSION = 2;
    private static final String BASE_URL_STRING = "https://api.adserver.example/";

    /**
     * The single thread executor is used for running tasks in the background thread.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Context from which Richie was initialized.
     */
    private final Context mContext;

    /**
     * Unique identifier of the application, provided by the caller.
     */
    private final String mApplicationIdentifier;

    /**
     * Root data directory for the library where all MRAID ads and data are located.
     */
    private final File mBaseDir;

    // Loaded asynchronously by initializeAdOperations. Callers go through waitForInit before
    // reading ad state from it.
    private final AdStates mAdStates = new AdStates();
    // Stays null until the AdStates load completes. This is why it is not final and why every
    // delegating method checks it after waitForInit.
    private AdOperations mAdOperations;
    private final AnalyticsUploader mAnalyticsUploader;
    private final RichieMraidEventProcessor mEventProcessor;
    private final MraidManager mMraidManager;

    // Mutated only on the main thread (add and remove assert it). Dispatch iterates a copy, so a
    // listener may remove itself during a callback.
    private final List<PersistentListener> mPersistentListeners = new ArrayList<>();
    private final List<SlotListener> mSlotListeners = new ArrayList<>();

    /**
     * Handler for posting messages to the main thread.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * System connectivity manager for checking if the Internet connection is available.
     */
    private final ConnectivityManager mConnectivityManager;

    private final ApplicationLifecycle mApplicationLifecycle;

    private final IUrlDownloadQueue mAdPackagesDownloadQueue;
    private final IUrlDownloadQueue mNativeRequestQueue;

    private final MraidFiles mMraidFiles;

    private final KeyValueStore mGlobalParametersStore;

    private final AppdataNetworking mAppdataNetworking;

    // Created lazily by setUsesSlotAds or the first nextFlight call. Null means slot ads are not
    // enabled.
    private SlotAdManager mSlotAdManager;
    private boolean mTesting_isDownloadingSlotAds;
    // Written from the AdStates completion callback and polled by waitForInit on another thread.
    // It is volatile so the polling thread sees the write.
    private volatile boolean mInitializationDone = false;

    // This constructor leaves every collaborator null. Only isDownloadingSlotAds gives a
    // meaningful answer on such an instance.
    public AdManager(boolean testing_isDownloadingSlotAds) {
        mAppdataNetworking = null;
        mAdPackagesDownloadQueue = null;
        mBaseDir = null;
        mContext = null;
        mApplicationIdentifier = null;
        mAnalyticsUploader = null;
        mEventProcessor = null;
        mConnectivityManager = null;
        mMraidManager = null;
        mMraidFiles = null;
        mGlobalParametersStore = null;
        mApplicationLifecycle = null;
        mNativeRequestQueue = null;

        mTesting_isDownloadingSlotAds = testing_isDownloadingSlotAds;
    }

    /**
     * Creates the AdManager instance.
     * <p>
     * Use the static create method instead!
     * <p>
     * Constructing multiple instances of {@link AdManager} may result in undefined behavior.
     * You should use the {@link #create(android.content.Context, String)} method instead of creating the instances directly.
     * <p>
     * Instance should not be constructed or used from any other thread than the main thread.
     * Failing to do so will result in undefined instances.
     *
     * @param context               The Context in which the {@link AdManager} should work in.
     * @param applicationIdentifier Unique identifier for the application.
     * @param baseDir               The directory an instance will use to store data.
     * @throws IllegalArgumentException If applicationIdentifier is a null or empty string.
     * @throws IllegalStateException    If <code>context</code> does not have {@link android.Manifest.permission#INTERNET} permission granted,
     *                                  or <code>context</code> does not have {@link android.Manifest.permission#ACCESS_NETWORK_STATE} permission granted.
     */
    public AdManager(
        @NonNull Context context,
        @NonNull String applicationIdentifier,
        @NonNull File baseDir,
        @NonNull AppdataNetworking appdataNetworking
    ) {
        // Installed before any collaborator is built, so Rx errors raised during construction are
        // already handled.
        RxJavaUtils.setUndeliverableExceptionHandler();
        System.out.println("Richie Ads version " + RichieConstants.SDK_VERSION);

        mAppdataNetworking = appdataNetworking;

        // The argument and permission checks run before any background work starts. If one throws,
        // nothing is left running.
        Assertions.assertMainThread();

        if (TextUtils.isEmpty(applicationIdentifier)) {
            throw new IllegalArgumentException("Invalid application identifier.");
        }

        if (context.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Richie requires permission 'android.permission.INTERNET'.");
        }

        if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Richie requires permission 'android.permission.ACCESS_NETWORK_STATE'.");
        }

        Log.debug("Starting Richie with application id '" + applicationIdentifier + "'.");

        mContext = context;
        mApplicationIdentifier = applicationIdentifier;
        mBaseDir = baseDir;

        final ApplicationLifecycleListener appLifecycleListener = new ApplicationLifecycleListener();
        mApplicationLifecycle = new ApplicationLifecycle(appLifecycleListener);

        // Must exist before initializeAdOperations, because the completion callback hands this
        // queue to AdOperations.
        mAdPackagesDownloadQueue = new URLDownloadQueue("fi.selbenix.ads.AdManager.packages", mContext, mAppdataNetworking);

        // Runs before ad states start, since startManager reads from mBaseDir.
        configureDirectories();
        // Returns before loading finishes. Methods that need mAdOperations block in waitForInit
        // until the callback sets mInitializationDone.
        initializeAdOperations();

        mMraidFiles = new MraidFiles(baseDir, RichieConstants.SDK_VERSION, ".mraid.js");

        mMraidManager = new MraidManager(getBaseUrl(), RichieConstants.SDK_VERSION, baseDir, mExecutor, mAppdataNetworking, mMraidFiles);

        // Analytics setup
        String analyticsBaseUrl = getBaseUrl() + "analytics-upload";
        String uploadUrl = analyticsBaseUrl + "/v2/events";
        String uploadUrlV1 = analyticsBaseUrl + "/v1/new-token";
        AnalyticsUserTokenDownloader tokenDownloader = new AnalyticsUserTokenDownloader(uploadUrlV1, mAppdataNetworking);
        File analyticsCacheFile = new File(baseDir, "analyticscache.json");
        NormalClock clock = new NormalClock();

        mAnalyticsUploader = new AnalyticsUploader(applicationIdentifier, tokenDownloader, UiThreadExecutor.INSTANCE, mExecutor, uploadUrl, mAppdataNetworking);
        // Started before the foreground kick-start below, which calls resume on it.
        mAnalyticsUploader.start(mContext);

        // KeyValueStore setup, used to store all persistent global parameters.
        File globalParamStoreFile = new File(baseDir, "persisted_ad_parameters.json");
        // Writes go through the single background executor shared with the MRAID and analytics
        // work, so they run in submission order.
        mGlobalParametersStore = new KeyValueStore(globalParamStoreFile, mExecutor, clock);

        mNativeRequestQueue = new URLDownloadQueue("MRAID native request queue", mContext);
        MraidNativeRequest nativeRequest = new MraidNativeRequest(mNativeRequestQueue);

        mEventProcessor = new RichieMraidEventProcessor(mAnalyticsUploader, mGlobalParametersStore, nativeRequest);

        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // When the app is in the background, nothing is refreshed here. The first refresh waits
        // for the lifecycle foreground callback.
        if (!mApplicationLifecycle.getAppInBackground()) {
            // Kick-start operations
            appLifecycleListener.onAppToForeground();
        }
    }

    /**
     * Creates an instance of AdManager.
     * <p>
     * Use this method instead of creating a new instance of {@link AdManager} directly.
     * <p>
     * Instance should not be constructed or used from any other thread than the main thread.
     * Failing to do so will result in undefined instances.
     *
     * @param context               Context in which the {@link AdManager} is created in.
     * @param applicationIdentifier Unique identifier for the application.
     * @return the new {@link AdManager} instance.
     */
    @MainThread
    @NonNull
    public static AdManager create(
        @NonNull Context context,
        @NonNull String applicationIdentifier
    ) {
        return create(context, applicationIdentifier, StorageOption.INTERNAL);
    }

    /**
     * Creates an instance of AdManager.
     * <p>
     * Use this method instead of creating a new instance of {@link AdManager} directly.
     * <p>
     * Instance should not be constructed or used from any other thread than the main thread.
     * Failing to do so will result in undefined instances.
     *
     * @param context               Context in which the {@link AdManager} is created in.
     * @param applicationIdentifier Unique identifier for the application.
     * @param storageOption         The location where {@link AdManager} should store it's data.
     * @return the new {@link AdManager} instance.
     */
    @MainThread
    @NonNull
    public static AdManager create(
        @NonNull Context context,
        @NonNull String applicationIdentifier,
        @NonNull StorageOption storageOption
    ) {
        return create(context, applicationIdentifier, storageOption, new AppdataNetworkingImpl(context));
    }

    /**
     * Creates an instance of AdManager using given networking mechanism.
     *
     * Use this method instead of creating a new instance of {@linkplain AdManager} directly.
     *
     * Instance should not be constructed or used from any other thread than the main thread.
     * Failing to do so will result in undefined instances.
     *
     * @param context               Context in which the {@link AdManager} is created in.
     * @param applicationIdentifier Unique identifier for the application.
     * @param storageOption         The location where {@link AdManager} should store it's data.
     * @param appdataNetworking     AppdataNetworking instance to use.
     *
     * @return the new {@link AdManager} instance.
     */
    @MainThread
    @NonNull
    public static AdManager create(
        @NonNull Context context,
        @NonNull String applicationIdentifier,
        @NonNull StorageOption storageOption,
        @NonNull AppdataNetworking appdataNetworking)
    {
        // The deletion only targets the other storage option's directory and runs on the
        // file-system executor. It can still be running while the new instance starts.
        checkForExistingDataAndDeleteIfNeeded(context, applicationIdentifier, storageOption);
        // The application context is passed so the long-lived instance does not hold the caller's
        // Activity.
        return new AdManager(context.getApplicationContext(), applicationIdentifier, baseDirForStorageOption(context, applicationIdentifier, storageOption), appdataNetworking);
    }

    // With INTERNAL and id "abc" the result is <filesDir>/RichieAds-abc. EXTERNAL throws when no
    // SD card directory is available.
    private static File baseDirForStorageOption(@NonNull Context context, @NonNull String applicationIdentifier, @NonNull StorageOption storageOption) {
        File baseDir;
        switch (storageOption) {
            case INTERNAL:
                baseDir = getRichieAdsDataDir(context.getFilesDir(), applicationIdentifier);
                break;
            case EXTERNAL:
                File externalStorageAppFilesDir = StorageOption.sdCardFilesDir(context);
                if (externalStorageAppFilesDir == null) {
                    throw new IllegalArgumentException("SD card not found");
                }
                baseDir = getRichieAdsDataDir(externalStorageAppFilesDir, applicationIdentifier);
                break;
            default:
                throw new IllegalArgumentException("Unknown storage option");
        }
        return baseDir;
    }

    @NonNull
    private static File getRichieAdsDataDir(@NonNull File baseDir, @NonNull String applicationIdentifier) {
        return new File(baseDir, "RichieAds-" + applicationIdentifier);
    }

    /**
     * Checks whether there is existing data on disk on the storage option other than the given one
     * and deletes that folder.
     *
     * @param context               Context in which the {@link AdManager} is created in.
     * @param applicationIdentifier Unique identifier for the application.
     * @param storageOption         The location where {@link AdManager} should store it's data.
     */
    private static void checkForExistingDataAndDeleteIfNeeded(@NonNull Context context, @NonNull String applicationIdentifier, @NonNull StorageOption storageOption) {
        // Runs asynchronously, so the caller of create never waits for the delete.
        ExecutorPool.INSTANCE.getFsExecutor().execute(() -> {
            StorageOption otherStorageOption;
            File searchingDir;

            // Data stored internally can only have an old copy on the SD card. When there is no
            // card, there is nothing to delete.
            if (storageOption == StorageOption.INTERNAL) {
                searchingDir = StorageOption.sdCardFilesDir(context);
                if (searchingDir == null) {
                    Log.debug("No SD card in device.");
                    return;
                }
                otherStorageOption = StorageOption.EXTERNAL;
            } else if (storageOption == StorageOption.EXTERNAL) {
                otherStorageOption = StorageOption.INTERNAL;
            } else {
                // Thrown on the executor thread, not to the caller of create.
                throw new IllegalArgumentException("Invalid data dir location");
            }
            File dir = baseDirForStorageOption(context, applicationIdentifier, otherStorageOption);
            if (dir.exists()) {
                Log.debug("Old data dir found at '" + dir + "', deleting...");
                boolean deleted = Helpers.deleteDirectory(dir);
                if (deleted) {
                    Log.debug("Old data deleted successfully.");
                } else {
                    Log.debug("Deleting old data failed.");
                }
            }
        });
    }

    private void configureDirectories() {
        // mkdir creates only the last level, so the parent directory must already exist. A failure
        // is only logged.
        if (!mBaseDir.exists()) {
            Log.debug("Creating Richie directories...");
            if (!mBaseDir.mkdir()) {
                Log.warn("Could not create base directory!");
            }
        }
    }

    // The system property overrides the server for every endpoint built from this base: MRAID,
    // analytics and slot selector.
    private static String getBaseUrl() {
        String baseUrl = System.getProperty("TEST_RUNNER_SERVER_URL");
        if (baseUrl != null) {
            return baseUrl;
        } else {
            return BASE_URL_STRING;
        }
    }

    private File getFormCacheFile() {
        return new File(mBaseDir, "formcache.json");
    }

    @NonNull
    private static File getLegacyRichieDataDir(@NonNull Context context) {
        return new File(context.getCacheDir(), "RichieData");
    }

    @NonNull
    private File getMraidFile() {
        return mMraidFiles.getMraidFile();
    }

    @NonNull
    private List<PersistentListener> getPersistentListenersCopy() {
        // Return a copy of the listeners to avoid ConcurrentModificationException.
        return new ArrayList<>(mPersistentListeners);
    }

    /**
     * Gets the placeholder image of the given ad.
     *
     * @param adIdentifier Identifier of the ad.
     * @param containerDir The container directory of the ad.
     * @param isPortrait   True for the portrait placeholder, false for the landscape one.
     * @return The placeholder image.
     */
    public static Bitmap getPlaceholderImage(String adIdentifier, File containerDir, boolean isPortrait) {
        return PlaceholderImages.getPlaceholderImage(adIdentifier, containerDir, isPortrait);
    }

    /**
     * Gets the placeholder image of the ad of the given slot flight.
     *
     * @param flight The slot ad flight.
     * @param isPortrait True for the portrait placeholder, false for the landscape one.
     * @return The placeholder image.
     */
    public static Bitmap getPlaceholderImage(SlotAdFlight flight, boolean isPortrait) {
        return getPlaceholderImage(flight.getAd().getIdentifier(), flight.getAd().getContainerDir(), isPortrait);
    }

    /**
     * Gets the {@link Rect} bounds that should be used to draw the given placeholderImage.
     *
     * @param placeholderImage The placeholderImage to draw.
     * @param area             The rectangular area (Canvas, View, SurfaceView, etc.) where the image will be drawn into.
     * @return The area where the placeholder image should be drawn at.
     */
    @Nullable
    public static Rect getRectForDrawingPlaceholderImage(@Nullable Bitmap placeholderImage, @Nullable Rect area) {
        return PlaceholderImages.getRectForDrawingPlaceholderImage(placeholderImage, area);
    }

    // Returns a copy, so dispatch is not disturbed by listeners that add or remove themselves.
    private List<SlotListener> getSlotListenersCopy() {
        return new ArrayList<>(mSlotListeners);
    }

    private void initializeAdOperations() {
        Log.debug("Initializing ad states...");

        // The completion lambda sets mAdOperations before raising the flag. A waiter released by
        // the flag therefore sees a non-null mAdOperations unless loading never succeeded.
        mAdStates.startManager(mBaseDir, this, () -> {
            Log.debug("AdStates loading completed.");
            mAdOperations = new AdOperations(this, mAdStates, mAdPackagesDownloadQueue);
            mInitializationDone = true;
            Log.debug("Init completed");
        });
    }

    private boolean isInternetConnectionAvailable() {
        return AndroidVersionUtils.isInternetConnectionAvailable(mConnectivityManager);
    }

    // Slot listeners are always called on the main thread, whichever thread reports completion.
    private void postAllAdsDownloaded() {
        mMainThreadHandler.post(() -> {
            for (SlotListener listener : getSlotListenersCopy()) {
                listener.onAllAdsDownloaded();
            }
        });
    }

    // Offline, this is a no-op, and nothing retries it until the next foreground event.
    private void refresh() {
        if (!isInternetConnectionAvailable()) {
            Log.debug("No Internet connection.");
            return;
        }

        // Refresh the MraidManager.
        mMraidManager.refresh();

        // Refresh the SlotAdManager.
        if (mSlotAdManager != null) {
            mSlotAdManager.refresh();
        }
    }

    /**
     * Deletes all Richie Ads related content from the device.
     * <p>
     * Note: AdManager must not be used after calling this!
     */
    public static void reset(@NonNull Application application, @NonNull StorageOption storageOption, String applicationCode) {
        Log.info("Deleting all Richie Ads content.");

        try {
            // Delete Richie directory.
            if (Helpers.deleteDirectory(baseDirForStorageOption(application, applicationCode, storageOption))) {
                Log.debug("Data dir deleted.");
            } else {
                Log.warn("Could not delete data dir.");
            }

            // Delete legacy Richie data dir to clear old content.
            File legacyRichieDataDir = getLegacyRichieDataDir(application);
            if (Helpers.deleteDirectory(legacyRichieDataDir)) {
                Log.debug("Legacy data dir deleted.");
            } else {
                Log.warn("Could not delete legacy data dir.");
            }

            AnalyticsEventDatabaseHelper.deleteDatabase(application, applicationCode);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    private void startSlotAdManager() {
        // For application id "abc" this is "<base>slots/v2/android/abc/adselector.js". A malformed
        // result leaves slot ads disabled.
        URL url = URLDownload.getUrlFromString(getBaseUrl() + "slots/v" + AD_SELECTOR_VERSION + "/android/" + mApplicationIdentifier + "/adselector.js");
        if (url == null) {
            Log.error("Invalid URL.");
            return;
        }

        SlotAdFiles paths = new SlotAdFiles(
            UiThreadExecutor.INSTANCE,
            mExecutor,
            new File(mBaseDir, "adselectorv" + AD_SELECTOR_VERSION + ".js"),
            new File(mBaseDir, "adselectoretag " + AD_SELECTOR_VERSION + ".txt"),
            new File(mBaseDir, "adselectorstatev" + AD_SELECTOR_VERSION + ".json"));

        URLDownload urlDownload = mAppdataNetworking.getUrlDownloadFactory().downloadToMemory(url);

        SlotAdSelectorDownloader downloader = new SlotAdSelectorDownloader(mAppdataNetworking, urlDownload);

        // This instance is passed three times because it serves several of the roles SlotAdManager
        // needs.
        mSlotAdManager = new SlotAdManager(
            paths,
            downloader,
            new File(mBaseDir, "ads"),
            this,
            this,
            this,
            mGlobalParametersStore,
            new SlotAdManagerListenerImpl()
        );
    }

    /**
     * Waits for AdManager class to finish initialization process.
     */
    private void waitForInit() {
        // Polls every 100 ms with no timeout. An interrupt is logged and the loop keeps waiting.
        // Called on the main thread, it blocks the UI until loading finishes.
        while (!mInitializationDone)
        {
            try {
                Thread.sleep(100);
                Log.debug("Waiting for init to complete");
            } catch (InterruptedException e) {
                Log.error(e.toString());
            }
        }
    }

    public void addAnalyticsEvent(String name, JSONArray namePath, JSONObject jsonParameters) {
        Assertions.assertMainThread();
        waitForInit();

        // An empty path is rejected. A null path fails with a NullPointerException on length()
        // instead.
        if (namePath.length() == 0) {
            throw new IllegalArgumentException("Name path cannot be null or empty");
        }

        JSONObject eventJson = new JSONObject();

        // The event type goes first: name "usage" with path ["a","b"] gives ["usage","a","b"].
        JSONArray namePathWithEventType = new JSONArray().put(name);

        try {
            for (int i = 0; i < namePath.length(); i++) {
                namePathWithEventType.put(namePath.get(i));
            }

            eventJson.put("name", namePathWithEventType);
            eventJson.put("parameters", jsonParameters);
        } catch (JSONException e) {
            Log.error("Cannot create event", e);
            RichieErrorReporting.INSTANCE.sendErrorReport(e);
            return;
        }

        Event event;
        try {
            event = Event.createEventWithCurrentTimestamp(eventJson);
        } catch (JSONException e) {
            Log.error("Cannot create event", e);
            RichieErrorReporting.INSTANCE.sendErrorReport(e);
            return;
        }

        // Only reached when both the JSON build and the Event creation succeeded. Failures are
        // reported and the event is dropped.
        mAnalyticsUploader.addAnalyticsEvent(event);
    }

    @Override
    public void addErrorAnalyticsEvent(JSONArray namePath, JSONObject jsonParameters) {
        addAnalyticsEvent("error", namePath, jsonParameters);
    }

    /**
     * Adds a persistent AdListener to this AdManager.
     * <p>
     * PersistentAdListeners are not automatically removed. Use with caution.
     * <p>
     * Use this method from the main thread.
     *
     * @param listener The new listener.
     */
    @Override
    public void addPersistentListener(PersistentListener listener) {
        Assertions.assertMainThread();
        // Duplicates are not checked, so the same listener added twice is called twice.
        mPersistentListeners.add(listener);
    }

    @Override
    public void addSlotListener(SlotListener listener) {
        Assertions.assertMainThread();
        mSlotListeners.add(listener);
    }

    public void addUsageAnalyticsEvent(JSONArray namePath, JSONObject jsonParameters) {
        addAnalyticsEvent("usage", namePath, jsonParameters);
    }

    public void clearGlobalPersistedParameters() {
        mGlobalParametersStore.clear();
    }

    /**
     * Copies the MRAID .js file into ad container.
     *
     * @param containerDir The ad container directory.
     * @return true if copying the file was successful.
     */
    @Override
    public boolean copyMraid(String containerId, File containerDir) {
        Log.debug("Copying MRAID...");

        File sourceFile = getMraidFile();
        // The target is <containerDir>/<containerId>/mraid.js. The copy returns false when no
        // MRAID file has been downloaded yet.
        File targetFile = new File(containerDir, containerId + File.separator + "mraid.js");

        // Copy the file to the ad container.
        if (sourceFile.exists()) {
            if (Helpers.copyFile(sourceFile, targetFile)) {
                return true;
            } else {
                Log.warn("Could not copy MRAID to " + targetFile.getPath());
            }
        } else {
            Log.warn("Could not find MRAID from " + sourceFile.getPath());
        }

        return false;
    }

    /**
     * Deletes ad from the file system.
     *
     * @param containerId Ad container identifier.
     * @param containerDir  Container directory.
     */
    @Override
    public void deleteAd(String containerId, File containerDir) {
        // After the wait, a null mAdOperations means loading never produced it. The call is then
        // logged and ignored.
        waitForInit();
        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return;
        }
        mAdOperations.deleteAd(containerId, containerDir);
    }

    /**
     * Deletes all the ads of given container from the file system.
     *
     * @param containerDir The container directory.
     */
    @Override
    public void deleteContainer(File containerDir) {
        waitForInit();
        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return;
        }
        mAdOperations.deleteContainer(containerDir);
    }

    /**
     * Get Ad for given ID and container.
     *
     * @param containerId     Identifier of the ad.
     * @param containerDir  Specifies the directory where you want the ad stored.

     * @return {@link Ad} stored with given parameters or null if it doesn't exist.
     */
    @Override
    public Ad getAd(String containerId, File containerDir) {
        waitForInit();
        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return null;
        }
        return mAdOperations.getAd(containerId, containerDir);
    }

    /**
     * Gets the identifiers of all ads in the container.
     *
     * @param containerDir Directory where the ad was or should be downloaded to.
     *
     * @return List of known ad identifiers for container.
     */
    @Override
    public List<String> getAdIdentifiers(File containerDir)
    {
        waitForInit();
        // No null check is needed here, because mAdStates is created with the instance.
        return mAdStates.getAdIdentifiers(containerDir);
    }

    public AppdataNetworking getAppdataNetworking() {
        return mAppdataNetworking;
    }

    @NonNull
    public String getApplicationIdentifier() {
        return mApplicationIdentifier;
    }

    @Override
    public RichieMraidEventProcessor getEventProcessor() {
        return mEventProcessor;
    }

    @Override
    public Executor getExecutor() {
        return mExecutor;
    }

    public String getGlobalPersistedParameter(String key) {
        waitForInit();

        return mGlobalParametersStore.get(key);
    }

    public IUrlDownloadQueue getNativeRequestQueue() {
         return mNativeRequestQueue;
    }

    public void getUserToken(IAnalyticsUserTokenDownloader.TokenListener listener) {
        waitForInit();
        mAnalyticsUploader.getUserToken(listener);
    }

    /**
     * Checks whether the ad has already been loaded.
     *
     * @param containerId Ad container identifier.
     * @param containerDir  The container directory.
     * @return true if the ad exists and its local index file is present.
     */
    @Override
    public boolean hasLoadedAd(@NonNull String containerId,@NonNull  File containerDir) {
        waitForInit();
        Ad ad = mAdStates.getAd(containerId, containerDir);
        // Loaded means three things: the state is known, it is EXISTS, and the index file is still
        // on disk. A file deleted outside this code makes this false.
        return ad != null && ad.getState() == Ad.State.EXISTS && ad.getLocalIndex().exists();
    }

    // Deletes the whole base directory, including the analytics cache and the persisted parameters
    // file.
    public void invalidate() {
        mAnalyticsUploader.invalidate();
        Helpers.deleteDirectory(mBaseDir);
    }

    @Override
    public boolean isDownloadingSlotAds() {
        // && binds tighter than ||, so the test flag alone makes this true.
        return mTesting_isDownloadingSlotAds || mSlotAdManager != null && mSlotAdManager.isDownloadingAds(); // mTesting_isDownloadingSlotAds only exists for unit testing.
    }

    /**
     * Checks if given ad is being loaded.
     *
     * @param containerId Ad container identifier.
     * @param containerDir  The container directory.
     * @return true if the ad is being loaded.
     */
    @Override
    public boolean isLoadingAd(String containerId, File containerDir) {
        waitForInit();
        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return false;
        }
        return mAdOperations.isLoadingAd(containerId, containerDir);
    }

    /**
     * Loads ad.
     *
     * @param containerId Ad container identifier.
     * @param adUrl         URL of the ad package.
     * @param containerDir  The directory where the ad should to be loaded to.
     */
    @Override
    public void loadAd(String containerId, URL adUrl, long retention, File containerDir) {
        waitForInit();
        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return;
        }
        mAdOperations.loadAd(containerId, adUrl, retention, containerDir);
    }

    @Override
    public SlotAdFlight nextFlightForSlot(String slotId) {
        Assertions.assertMainThread();

        // Slot ads are enabled lazily on first use. setUsesSlotAds may block in waitForInit.
        if (mSlotAdManager == null) {
            Log.info("Call setUsesSlotAds() during initialization to initialize slot ads.");
            setUsesSlotAds();
        }
        return mSlotAdManager.nextFlightForSlot(slotId);
    }

    @Override
    public SlotAdFlight nextFlightForSlots(String... slotIds) {
        return nextFlightForSlots(Arrays.asList(slotIds));
    }

    @Override
    public SlotAdFlight nextFlightForSlots(Collection<String> slotIds) {
        Assertions.assertMainThread();

        if (mSlotAdManager == null) {
            Log.info("Call setUsesSlotAds() during initialization to initialize slot ads.");
            setUsesSlotAds();
        }

        // Returns the first non-null flight in the collection's iteration order. An empty
        // collection, or no match, gives null.
        SlotAdFlight slotAdFlight = null;
        for (String slotId : slotIds) {
            slotAdFlight = mSlotAdManager.nextFlightForSlot(slotId);
            if (slotAdFlight != null) {
                break;
            }
        }

        return slotAdFlight;
    }

    public void postOnDownloadProgress(String containerId, File container, long bytesDownloaded, long bytesTotal) {
        mMainThreadHandler.post(() -> {
            for (PersistentListener listener : getPersistentListenersCopy()) {
                listener.onDownloadProgress(containerId, container, bytesDownloaded, bytesTotal);
            }
        });
    }

    public void postOnDownloadStarted(String containerId, File container) {
        mMainThreadHandler.post(() -> {
            for (PersistentListener listener : getPersistentListenersCopy()) {
                listener.onDownloadStarted(containerId, container);
            }
        });
    }

    public void postOnLoadFailed(String containerId, File container) {
        mMainThreadHandler.post(() -> {
            for (PersistentListener listener : getPersistentListenersCopy()) {
                listener.onLoadFailed(containerId, container);
            }
        });
    }

    public void postOnLoadStarted(String containerId, File container) {
        // All listener callbacks are delivered on the main thread.
        mMainThreadHandler.post(() -> {
            // Iterate a copy of the listeners list to avoid ConcurrentModificationException
            for (PersistentListener listener : getPersistentListenersCopy()) {
                listener.onLoadStarted(containerId, container);
            }
        });
    }

    public void postOnLoaded(String containerId, File container) {
        mMainThreadHandler.post(() -> {
            for (PersistentListener listener : getPersistentListenersCopy()) {
                listener.onLoaded(containerId, container);
            }
        });
    }

    public void postOnLocalCopyStarted(String containerId, File container) {
        mMainThreadHandler.post(() -> {
            for (PersistentListener listener : getPersistentListenersCopy()) {
                listener.onLocalCopyStarted(containerId, container);
            }
        });
    }

    @Override
    public void registerAdViewWithSlotAd(AdView adView, SlotAdFlight flight) {
        // The flight is marked before the display callbacks are attached.
        flight.setUsedInAdView();

        adView.addViewDidAppearCallback(() -> {
            Assertions.assertTrue(mSlotAdManager != null);
            mSlotAdManager.onAdDidDisplay(flight.getAd(), flight.getSlotName());
        });

        adView.addViewDidNotAppearCallback(() -> {
            Assertions.assertTrue(mSlotAdManager != null);
            mSlotAdManager.onAdDidNotDisplay(flight.getAd(), flight.getSlotName());
        });
    }

    @Override
    public void removePersistentListener(PersistentListener listener) {
        Assertions.assertMainThread();
        // remove drops only the first occurrence, so a listener added twice still gets one
        // callback per event.
        if (mPersistentListeners.contains(listener)) {
            if (mPersistentListeners.remove(listener)) {
                Log.debug("Persistent listener removed.");
            } else {
                Log.warn("Could not remove persistent listener.");
            }
        }
    }

    @Override
    public void removeSlotListener(SlotListener listener) {
        Assertions.assertMainThread();
        if (mSlotListeners.contains(listener)) {
            if (mSlotListeners.remove(listener)) {
                Log.debug("Slot listener removed.");
            } else {
                Log.warn("Could not remove slot listener.");
            }
        }
    }

    public void setGlobalPersistedParameter(String key, String value) {
        // Blocks until init is done, since the store shares the background executor with startup
        // work.
        waitForInit();
        mGlobalParametersStore.set(key, value);
    }

    public void setUsesSlotAds() {
        Assertions.assertMainThread();
        waitForInit();

        // A second call is ignored, so the slot manager and its listener are never replaced.
        if (mSlotAdManager != null) {
            Log.warn("Slot ads have already been enabled.");
            return;
        }

        startSlotAdManager();
    }

    public class ApplicationLifecycleListener implements ApplicationLifecycle.Callbacks {

        @Override
        public void onAppToBackground() {
            // Analytics upload pauses while in the background and resumes on return.
            Log.debug("");
            mAnalyticsUploader.pause();
        }

        @Override
        public void onAppToForeground() {
            Log.debug("");
            // Refreshes before analytics resumes. The refresh does nothing when offline.
            refresh();
            mAnalyticsUploader.resume();
        }
    }

    public class SlotAdManagerListenerImpl implements fi.selbenix.ads.SlotAdManager.Listener {

        /**
         * Selector injection needs no action here. Only completion is forwarded to the slot
         * listeners.
         */
        @Override
        public void onAdSelectorInjected() {

        }

        @Override
        public void onAllAdsComplete() {
            postAllAdsDownloaded();
        }

    }
}
