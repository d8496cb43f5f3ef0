/*
 * Acts as the process-wide entry point for the issue reader. One configured instance owns the ad
 * manager, the image caches, the rule engine, the render queue and a loading factory, all built
 * around one shared single-thread file-system executor. configureInstance must run on the main
 * thread, with the internet and network-state permissions granted, before getInstance; otherwise
 * getInstance throws. Library issues are either created synchronously or loaded on the file-system
 * executor with results posted back to the main looper. Both paths register the issue's rendering
 * lifecycle with the rule engine, and deleteLibraryIssue unregisters it and removes the issue's
 * files. Presentation info for open issues is kept in a map under random UUID keys.
 */
package fi.selbenix.maggio.reader;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.KeyValueStore;
import fi.selbenix.common.Log;
import fi.selbenix.common.NormalClock;
import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.interfaces.UrlDownloadFactory;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.common.utils.RichieErrorReporting;
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway;
import fi.selbenix.maggio.reader.cache.ImageCache;
import fi.selbenix.maggio.reader.cache.ImageCacheManager;
import fi.selbenix.maggio.reader.fragments.PagesPagerAdapter;
import fi.selbenix.maggio.reader.loading.Factory;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.view.DisplayEnvironment;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.rendering.ImageRenderQueue;
import fi.selbenix.maggio.reader.rendering.IssueRenderingLifecycle;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.util.DisplayResolution;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Maggio {

    public static final String ANALYTICS_PRODUCT_TAG = "ProductTag";
    public static final String KEY_LAST_PAGE_INDEX = "lastPageIndex.";
    public static final String KEY_SPREAD_SELECTION_COLOR = "MaggioSpreadSelectionColor";
    public static final String MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY = "MaggioReaderIssuePresentationIdentifier";

    /**
     * After loadMetadata returns, one of these two callbacks is called on the main looper. Which
     * one depends on whether loadMetadata returned an exception.
     */
    public interface LibraryIssueAdditionListener {

        void onFailedLoadingLibraryIssue(Maggio maggio, String issueID, File basePath, Exception e);
        void onLoadedLibraryIssue(Maggio maggio, LibraryIssue libraryIssue, File basePath);
    }

    /**
     * Holds per-presentation analytics state for one issue view. It pairs the issue with an
     * optional identifier and product tag, and fans analytics events out to any number of client
     * listeners.
     */
    public static class IssuePresentationInfo {

        private final List<AnalyticsListener> mClientAnalyticsListeners = new ArrayList<>();
        private AnalyticsListener mAnalyticsListenerFacade;
        private String mIdentifier;
        private final IssueViewModel mIssue;
        private String mProductTag;
        /**
         * Reads through to the issue and the current mProductTag on every call, so a tag set after
         * this object was created still appears in later events.
         */
        private final AnalyticsListener.AnalyticsInfo mAnalyticsInfo = new AnalyticsListener.AnalyticsInfo() {

            @Override
            public String getIssueID() {
                return mIssue.getID();
            }

            @Override
            public String getIssueTitle() {
                return mIssue.getTitle();
            }

            @Override
            public String getProductName() {
                return mIssue.getProductName();
            }

            @Override
            public String getProductTag() {
                return mProductTag;
            }

        };

        public IssuePresentationInfo(@NonNull IssueViewModel issue) {
            mIssue = issue;
        }

        public void addAnalyticsListener(@NonNull AnalyticsListener analyticsListener) {
            mClientAnalyticsListeners.add(analyticsListener);
        }

        @NonNull
        public AnalyticsListener getAnalyticsListener() {
            // The facade is built on the first call and then reused. It walks
            // mClientAnalyticsListeners at event time, so listeners added after that first call
            // still receive events.
            if (mAnalyticsListenerFacade == null) {
                mAnalyticsListenerFacade = new AnalyticsListener() {

                    @Override
                    public void onClosedTOC(@NonNull AnalyticsInfo analyticsInfo, @NonNull String orientation) {
                        // Forwards the analyticsInfo given by the caller, as onOpenedTOC does. The
                        // other events pass this presentation's mAnalyticsInfo instead.
                        for (AnalyticsListener listener : mClientAnalyticsListeners)
                            listener.onClosedTOC(analyticsInfo, orientation);
                    }

                    @Override
                    public void onDidStartFillingCrossword(@NonNull AnalyticsInfo analyticsInfo, int pageNumber,
                                                           int contentPageNumber, @NonNull String pageTitle,
                                                           @NonNull String pageCategory, @NonNull String pageAnalyticsID,
                                                           @NonNull String orientation) {
                        // Replaces the incoming analyticsInfo with mAnalyticsInfo, so clients see
                        // this presentation's issue ID, title, product name and product tag.
                        for (AnalyticsListener listener : mClientAnalyticsListeners)
                            listener.onDidStartFillingCrossword(mAnalyticsInfo, pageNumber,
                                                                contentPageNumber, pageTitle, pageCategory,
                                                                pageAnalyticsID, orientation);
                    }

                    @Override
                    public void onDidStartReading(@NonNull AnalyticsInfo analyticsInfo) {
                        for (AnalyticsListener listener : mClientAnalyticsListeners)
                            listener.onDidStartReading(mAnalyticsInfo);
                    }

                    @Override
                    public void onIssueReadingActivityDestroy(@NonNull AnalyticsInfo analyticsInfo) {
                        for (AnalyticsListener listener : mClientAnalyticsListeners)
                            listener.onIssueReadingActivityDestroy(mAnalyticsInfo);
                    }

                    @Override
                    public void onLinkClicked(@NonNull AnalyticsInfo analyticsInfo, @NonNull String pageGuid,
                                              @NonNull String url) {
                        for (AnalyticsListener listener : mClientAnalyticsListeners)
                            listener.onLinkClicked(mAnalyticsInfo, pageGuid, url);
                    }

                    @Override
                    public void onNavigatedToPage(@NonNull Activity activity, @NonNull AnalyticsInfo analyticsInfo,
                                                  int pageNumber, int contentPageNumber, int pageCount,
                                                  @Nullable String issuePageGuid, @Nullable String issuePageTitle, @Nullable String issuePageCategory,
                                                  @Nullable String pageAnalyticsID, @Nullable String gesture, @Nullable String orientation) {
                        for (AnalyticsListener listener : mClientAnalyticsListeners)
                            listener.onNavigatedToPage(activity, mAnalyticsInfo, pageNumber, contentPageNumber,
                                                       pageCount, issuePageGuid, issuePageTitle, issuePageCategory,
                                                       pageAnalyticsID, gesture, orientation);
                    }

                    @Override
                    public void onNavigatedToThumbnailGrid(@NonNull AnalyticsInfo analyticsInfo,
                                                           @Nullable String gesture, @Nullable String orientation) {
                        for (AnalyticsListener listener : mClientAnalyticsListeners)
                            listener.onNavigatedToThumbnailGrid(mAnalyticsInfo, gesture, orientation);
                    }

                    @Override
                    public void onOpenedTOC(@NonNull AnalyticsInfo analyticsInfo, @NonNull String orientation) {
                        for (AnalyticsListener listener : mClientAnalyticsListeners)
                            listener.onOpenedTOC(analyticsInfo, orientation);
                    }

                    @Override
                    public void onRotated(@NonNull AnalyticsInfo analyticsInfo, @NonNull String orientation) {
                        for (AnalyticsListener listener : mClientAnalyticsListeners)
                            listener.onRotated(mAnalyticsInfo, orientation);
                    }
                };
            }
            return mAnalyticsListenerFacade;
        }

        @Nullable
        public String getIdentifier() {
            return mIdentifier;
        }

        @NonNull
        public IssueViewModel getIssue() {
            return mIssue;
        }

        @Nullable
        public String getProductTag() {
            return mProductTag;
        }

        /**
         * deletePresentationInfo calls this. Afterwards the cached facade still exists but
         * forwards events to no one.
         */
        public void removeAnalyticsListeners() {
            mClientAnalyticsListeners.clear();
        }

        /**
         * insertNewPresentationInfo sets this once and rejects info objects that already have an
         * identifier.
         */
        public void setIdentifier(@NonNull String identifier) {
            mIdentifier = identifier;
        }

        public void setProductTag(@NonNull String productTag) {
            mProductTag = productTag;
        }
    }

    /**
     * Holds the single configured instance. It is null until configureInstance runs and becomes
     * null again after invalidateInstance.
     */
    private static Maggio INSTANCE;

    private static KeyValueStore mKeyValueStore;

    /**
     * If an instance already exists, this only records a breadcrumb and returns, so the arguments
     * of the second call are ignored.
     */
    public static void configureInstance(AdManager adManager, Display display, Context context) {

        if (INSTANCE != null) {
            RichieErrorReporting.INSTANCE.addBreadcrumb("Maggio instance already configured");
            return;
        }

        // This one executor is passed to Factory and to every LibraryIssue, and loadLibraryIssue
        // runs its task on it, so all that work queues on a single thread.
        Executor fileSystemExecutor = Executors.newSingleThreadExecutor();

        // The app-data networking object taken from the ad manager also serves as the
        // UrlDownloadFactory for the download queue.
        AppdataNetworking networking = AdsPrivateApi.getAppdataNetworking(adManager);
        INSTANCE = new Maggio(adManager, fileSystemExecutor, display, context, networking);
    }

    /**
     * Synchronized so that concurrent first calls create only one store. The context passed on
     * later calls is not used, and invalidateInstance does not reset this store.
     */
    public static synchronized KeyValueStore getGlobalKeyValueStore(Context context) {
        if (mKeyValueStore == null) {
            mKeyValueStore = new KeyValueStore(
                    getGlobalParametersStoreFile(context),
                    Executors.newSingleThreadExecutor(),
                    new NormalClock()
            );
        }
        return mKeyValueStore;
    }

    /**
     * The file sits in the app cache directory, which Android may clear along with other cached
     * data.
     */
    private static File getGlobalParametersStoreFile(Context context) {
        return new File(context.getCacheDir(), "maggio-globalparameters.json");
    }

    public static Maggio getInstance() {
        // Throws until configureInstance has run, and throws again after invalidateInstance.
        if (INSTANCE == null) {
            throw new IllegalStateException("Instance not configured");
        }
        return INSTANCE;
    }

    /**
     * Only drops the static reference. Code still holding the old instance keeps using it, and the
     * next configureInstance builds a new one.
     */
    public static void invalidateInstance() {
        INSTANCE = null;
    }

    public static boolean isInstanceConfigured() {
        return (INSTANCE != null);
    }

    // Entry point used by Maggio$$ExternalSyntheticLambda1
    public static void $r8$lambda$2GWeaqBDExHgUhBT_DT7EXVLaOM(Maggio maggio, String issueID, File basePath,
            LibraryIssueAdditionListener listener) {
        // Does the same work as the task queued by loadLibraryIssue, reached through case 0 of
        // Maggio$$ExternalSyntheticLambda1. It runs on whichever thread executes that Runnable.
        maggio.loadLibraryIssueInBackground(issueID, basePath, listener);
    }

    private AdManager mAdManager;
    private BookmarksGateway mBookmarksGateway;
    private ImageCacheManager mImageCacheManager;
    /**
     * These flags are read only when a LibraryIssue is constructed, so issues created earlier keep
     * the values they were built with.
     */
    private boolean mDisablePreplacedAds = false;
    private boolean mEnableCrosswords = false;
    private Executor mFileSystemExecutor;
    private Factory mFactory;
    private ImageRenderQueue mImageRenderQueue;
    private HashMap<String, IssuePresentationInfo> mIssuePresentationInfoMap;

    private RuleEngine mRuleEngine;

    private Maggio(AdManager adManager, Executor fileSystemExecutor, Display display, Context context, UrlDownloadFactory downloadFactory) {

        System.out.println("Maggio version 202406018");

        // Must run on the main thread. The permission checks below throw IllegalStateException
        // before any instance state is assigned.
        Assertions.assertMainThread();

        if (context.checkCallingOrSelfPermission("android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Maggio requires permission '" + "android.permission.INTERNET" + "'.");
        }
        if (context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Maggio requires permission '" + "android.permission.ACCESS_NETWORK_STATE" + "'.");
        }

        long maxHeap = Runtime.getRuntime().maxMemory();

        DisplayResolution resolution = new DisplayResolution(display, context);

        // Converts the heap limit to MiB and compares it with 256. For example, 201326592 bytes
        // gives 192, which is below 256, so the device counts as low-memory; a 512 MiB limit does
        // not.
        boolean isLowMemDevice = (maxHeap / 1024 / 1024) < 256;
        MaggioGlobals.CANVAS.setDeviceInfo(isLowMemDevice, resolution);
        DisplayEnvironment displayEnvironment = new DisplayEnvironment(resolution.portraitScreenWidth, resolution.portraitScreenHeight,
                resolution.landscapeScreenWidth, resolution.landscapeScreenHeight, maxHeap, Helpers.getDeviceDpi(context));
        // Runs before this instance can create any LibraryIssue, so issues built through it see
        // this display environment.
        Issue.configure(displayEnvironment);

        mAdManager = adManager;
        mAdManager.setUsesSlotAds();
        mFileSystemExecutor = fileSystemExecutor;
        mImageCacheManager = new ImageCacheManager(2);
        // The thumbnail cache is set up with half the fraction given to the page cache.
        mImageCacheManager.setUpCache(PagesPagerAdapter.THUMBNAIL_CACHE_ID, 0.05f);
        mImageCacheManager.setUpCache(PagesPagerAdapter.PAGE_CACHE_ID, 0.10f);
        mRuleEngine = new RuleEngine();

        URLDownloadQueue downloadQueue = new URLDownloadQueue("fi.selbenix.Maggio.downloadQueue", context, downloadFactory);
        // Factory and the render queue share this one RuleEngine, which is also where issue
        // rendering lifecycles are registered and removed.
        mFactory = new Factory(mRuleEngine, mAdManager, downloadQueue, mFileSystemExecutor);
        mImageRenderQueue = new ImageRenderQueue(context, mRuleEngine, Helpers.getDisplayDpiScaleCeiled(context));
        mIssuePresentationInfoMap = new HashMap<>();
    }

    /**
     * Runs on the calling thread, normally the file-system executor. The LibraryIssue is built and
     * its metadata read there, and everything that touches the rule engine or the listener is then
     * posted to the main looper.
     */
    private void loadLibraryIssueInBackground(String issueID, File basePath, LibraryIssueAdditionListener listener) {

        IssueRenderingLifecycle renderingLifecycle = IssueRenderingLifecycle.create(issueID);

        LibraryIssue libraryIssue = new LibraryIssue(issueID, basePath, mAdManager, mFactory,
                mFileSystemExecutor, renderingLifecycle, mDisablePreplacedAds, mEnableCrosswords);

        // loadMetadata reports failure by returning an exception rather than throwing it; null
        // means the load succeeded.
        Exception e = libraryIssue.loadMetadata();
        new Handler(Looper.getMainLooper()).post(() -> {
            Assertions.assertMainThread();

            // create may return null, in which case nothing is registered. When it returns a
            // lifecycle, registration happens whether or not loading succeeded.
            if (renderingLifecycle != null) {
                mRuleEngine.addRenderingLifecycleListener(renderingLifecycle);
            }

            if (e == null) {
                listener.onLoadedLibraryIssue(Maggio.this, libraryIssue, basePath);
            } else {
                // On failure, the issue is cancelled, marked for deletion and invalidated before
                // the listener is told. Its directory stays on disk, unlike in deleteLibraryIssue.
                libraryIssue.cancel();
                libraryIssue.willBeDeleted();
                libraryIssue.invalidate();
                listener.onFailedLoadingLibraryIssue(Maggio.this, issueID, basePath, e);
            }
        });

    }

    public LibraryIssue createLibraryIssue(String issueID, File basePath) {

        // Rejects an empty ID before anything is registered with the rule engine.
        if (issueID.length() == 0) {
            throw new IllegalArgumentException("IssueID must not be null or empty");
        }

        // Unlike loadLibraryIssue, this reads no metadata and registers the lifecycle right away
        // on the calling thread.
        IssueRenderingLifecycle renderingLifecycle = IssueRenderingLifecycle.create(issueID);
        if (renderingLifecycle != null) {
            mRuleEngine.addRenderingLifecycleListener(renderingLifecycle);
        }

        return new LibraryIssue(issueID, basePath, mAdManager, mFactory, mFileSystemExecutor,
                renderingLifecycle, mDisablePreplacedAds, mEnableCrosswords);
    }

    public void deleteLibraryIssue(LibraryIssue libraryIssue) {

        // willBeDeleted and getBasePath are called before invalidate, which is the same order the
        // failure path in loadLibraryIssueInBackground uses.
        libraryIssue.willBeDeleted();
        File basePath = libraryIssue.getBasePath();
        libraryIssue.invalidate();

        // The rendering lifecycle is the IssueRenderingLifecycle passed in at creation, so
        // removal mirrors the registration done in create and load.
        IssueRenderingLifecycle lifecycle = libraryIssue.getRenderingLifecycle();
        if (lifecycle != null)
            mRuleEngine.removeRenderingLifecycleListener(lifecycle);

        // With a null base path, the directory removal is skipped, but the issue is still
        // invalidated and its lifecycle unregistered.
        if (basePath != null)
            Helpers.deleteDirectory(basePath);
    }

    /**
     * Unknown identifiers do nothing. A removed entry also has its client analytics listeners
     * cleared.
     */
    public void deletePresentationInfo(@NonNull String identifier) {
        IssuePresentationInfo info = mIssuePresentationInfoMap.remove(identifier);
        if (info != null) {
            info.removeAnalyticsListeners();
        }
    }

    public AdManager getAdManager() {
        return mAdManager;
    }

    @Nullable
    public BookmarksGateway getBookmarksGateway() {
        return mBookmarksGateway;
    }

    public ImageCache getImageCache(int cacheId) {
        return mImageCacheManager.getCache(cacheId);
    }

    public ImageCacheManager getImageCacheManager() {
        return mImageCacheManager;
    }

    public ImageRenderQueue getImageRenderQueue() {
        return mImageRenderQueue;
    }

    @Nullable
    public IssuePresentationInfo getPresentationInfo(@NonNull String identifier) {
        // For an unknown identifier, this logs an error and returns null, so callers must handle a
        // missing entry.
        IssuePresentationInfo presentationInfo = mIssuePresentationInfoMap.get(identifier);
        if (presentationInfo == null) {
            Log.error("No IssuePresentationInfo for identifier '" + identifier + "'.");
        }
        return presentationInfo;
    }

    public RuleEngine getRuleEngine() {
        return mRuleEngine;
    }

    @NonNull
    public String insertNewPresentationInfo(@NonNull IssuePresentationInfo presentationInfo) {

        // Each info object can be registered only once, because its identifier is also its map
        // key.
        if (presentationInfo.getIdentifier() != null)
            throw new IllegalArgumentException("Presentation info already has identifier");

        // The random UUID becomes both the info's identifier and its map key. getPresentationInfo
        // and deletePresentationInfo must later be given this returned string.
        String uuid = UUID.randomUUID().toString();
        presentationInfo.setIdentifier(uuid);
        mIssuePresentationInfoMap.put(uuid, presentationInfo);
        return uuid;
    }

    public void loadLibraryIssue(String issueID, File basePath, LibraryIssueAdditionListener listener) {
        // Returns immediately; the listener is called later on the main looper.
        mFileSystemExecutor.execute(() -> loadLibraryIssueInBackground(issueID, basePath, listener));
    }

    /**
     * May remain unset, which is why getBookmarksGateway can return null.
     */
    public void setBookmarksGateway(BookmarksGateway bookmarksGateway) {
        mBookmarksGateway = bookmarksGateway;
    }

    /**
     * Affects only issues created or loaded after this call, because the value is passed into each
     * LibraryIssue when it is constructed.
     */
    public void setDisablePreplacedAds(boolean disablePreplacedAds) {
        mDisablePreplacedAds = disablePreplacedAds;
    }

    /**
     * Like the preplaced-ads flag, this is passed to each LibraryIssue at construction and has no
     * effect on existing issues.
     */
    public void setEnableCrosswords(boolean enableCrosswords) {
        mEnableCrosswords = enableCrosswords;
    }
}
