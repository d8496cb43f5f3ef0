/*
 * Downloads, decrypts and prepares issues for reading, keyed by UUID, and reports each stage
 * through local broadcasts, an EventListener and per-task DownloadCallbacks. download() creates a
 * DownloadTask, and submitDownload obtains a LibraryIssue in one of three ways: from the mIssues
 * cache, by loading it from an existing directory, or by creating a new one. onLibraryIssue
 * attaches a load delegate and chooses the next step from the issue's state. Before a download
 * starts or continues, download information is requested asynchronously, and the waiting set lets
 * a cancel made during that wait cause the reply to be dropped. The public entry points that
 * assert the main thread share the task, issue, throttle and waiting collections with the delegate
 * callbacks.
 */
package fi.selbenix.editions.internal.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.IOUtils;
import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.editions.DownloadInfoException;
import fi.selbenix.editions.internal.entitlements.DownloadInfo;
import fi.selbenix.editions.internal.entitlements.EditionsDownloadInfoProvider;
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider;
import fi.selbenix.editions.internal.util.DataStorage;
import fi.selbenix.maggio.reader.AnalyticsListener;
import fi.selbenix.maggio.reader.LibraryIssue;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.loading.CryptorDataProcessor;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.loading.DownloadErrorException;
import fi.selbenix.maggio.reader.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Facade for downloading and processing an Edition in local memory
 */
public class IssueDownloader {
    /**
     * Every broadcast action is built from DEFAULT_ACTION_PREFIX. ACTION_ERROR is sent both by
     * notifyError, which adds EXTRA_MESSAGE, and by notifyDownloadError, which carries only the
     * UUID.
     */
    public static final String DEFAULT_ACTION_PREFIX = "IssueDownloader-Action-";
    public static final String DEFAULT_EXTRA_PREFIX = "IssueDownloader-Extra-";
    public static final String ACTION_ERROR = DEFAULT_ACTION_PREFIX + "ISSUE_OPEN_FAILED";
    public static final String ACTION_STOPPED = DEFAULT_ACTION_PREFIX + "STOPPED";
    public static final String ACTION_DOWNLOAD_STARTING = DEFAULT_ACTION_PREFIX + "DOWNLOAD_STARTING";
    public static final String ACTION_DOWNLOAD_PROGRESS_CHANGE = DEFAULT_ACTION_PREFIX + "DOWNLOAD_PROGRESS_CHANGE";
    public static final String ACTION_DOWNLOAD_COMPLETED = DEFAULT_ACTION_PREFIX + "DOWNLOAD_COMPLETED";
    /**
     * Local broadcast sent when the library issue has been loaded and is ready to be read
     */
    public static final String ACTION_ISSUE_READY = DEFAULT_ACTION_PREFIX + "ISSUE_READY";
    /**
     * Every broadcast sent here carries EXTRA_UUID as the issue UUID in string form.
     * EXTRA_PROGRESS is an int percentage, or NO_PROGRESS when the size is unknown.
     */
    public static final String EXTRA_UUID = DEFAULT_EXTRA_PREFIX + "UUID";
    public static final String EXTRA_PROGRESS = DEFAULT_EXTRA_PREFIX + "PROGRESS";
    public static final String EXTRA_MESSAGE = DEFAULT_EXTRA_PREFIX + "MESSAGE";
    public static final String EXTRA_DOWNLOAD_SPEED_STRING = DEFAULT_EXTRA_PREFIX + "DOWNLOAD_SPEED_STRING";
    public static final String EXTRA_PROGRESS_DOWNLOADED_BYTES = DEFAULT_EXTRA_PREFIX + "PROGRESS_DOWNLOADED_BYTES";
    public static final String EXTRA_PROGRESS_EXPECTED_BYTES = DEFAULT_EXTRA_PREFIX + "PROGRESS_EXPECTED_BYTES";
    public static final String EXTRA_PREPARED_FOR_PRESENTATION = DEFAULT_EXTRA_PREFIX + "PREPARED_FOR_PRESENTATION";
    /**
     * Sent as the progress value when the download is starting or the expected size is not
     * positive.
     */
    private static final int NO_PROGRESS = -1;
    /**
     * Holds at most one active task per issue id, and an entry blocks a second download() for that
     * id. Entries are removed when the issue becomes ready or when cancelDownloadTask runs.
     */
    private final ConcurrentHashMap<UUID, DownloadTask> mTasks = new ConcurrentHashMap<>();
    /**
     * Holds the time in milliseconds of the last progress broadcast per issue, for 250 ms
     * throttling. It is cleared on cancel and on ready, so the next progress update is posted at
     * once.
     */
    private final Map<UUID, Long> mLastNotificationPostDates = new HashMap<>();
    /**
     * Keeps LibraryIssue objects beyond the life of a task, so a later download() for the same id
     * reuses them. Entries leave only through deleteLibraryIssue or deleteAllIssues.
     */
    private final Map<UUID, LibraryIssue> mIssues = new HashMap<>();
    /**
     * Ids whose download-info request is still pending. Removing an id here makes the pending
     * reply return without doing anything.
     */
    private final Set<UUID> mIssuesWaitingForDownloadInformation = new HashSet<>();
    /**
     * Package-visible and non-final; used only to run the ad container deletion in
     * cleanIssueDownloadDir.
     */
    Executor mMainThreadExecutor = ExecutorPool.INSTANCE.getUiExecutor();
    private final Context mContext;
    private final StorageOption mStorageLocation;
    private final ConfigProvider mConfigProvider;
    private final ErrorHandler mErrorHandler;
    private final EventListener mEventListener;
    private final MaggioConfigurator mMaggioConfigurator;
    private final OnDiskEditionsProvider mOnDiskEditionsProvider;
    private final EditionsDownloadInfoProvider mDownloadInfoProvider;
    private final LocalBroadcastManager mBroadcastManager;
    private final AnalyticsListener mAnalyticsListener;

    /**
     * Cancels the task's LibraryIssue only if onLibraryIssue has already attached one. Any
     * exception is logged and swallowed, so the callers' cleanup of the maps still runs.
     */
    private static void cancelDownload(DownloadTask task) {
        final LibraryIssue libraryIssue = task.mLibraryIssue;
        if (libraryIssue != null) {
            try {
                libraryIssue.cancel();
            } catch (Exception e) {
                Log.error("unexpected error while cancelling LibraryIssue", e);
            }
        }
    }

    /**
     * Only stores its collaborators and obtains the LocalBroadcastManager from the context; no
     * download work starts here.
     */
    public IssueDownloader(Context context,
            StorageOption storageLocation,
            ConfigProvider configProvider, EventListener eventListener,
            ErrorHandler errorHandler,
            MaggioConfigurator maggioConfigurator,
            OnDiskEditionsProvider onDiskEditionsProvider,
            EditionsDownloadInfoProvider downloadInfoProvider,
            AnalyticsListener analyticsListener) {
        mContext = context;
        mBroadcastManager = LocalBroadcastManager.getInstance(context);
        mStorageLocation = storageLocation;
        mConfigProvider = configProvider;
        mEventListener = eventListener;
        mErrorHandler = errorHandler;
        mMaggioConfigurator = maggioConfigurator;
        mOnDiskEditionsProvider = onDiskEditionsProvider;
        mDownloadInfoProvider = downloadInfoProvider;
        mAnalyticsListener = analyticsListener;
    }

    /**
     * Cancels the download/processing of a specified issue
     *
     * @param issueId issue id to cancel downloading
     * @param deleteLibraryIssue if set to true will also delete the library issue
     */
    public void cancelDownload(UUID issueId, boolean deleteLibraryIssue) {
        Assertions.assertMainThread();

        // Passing no error marks this as a user cancel: STOPPED is broadcast and the listener
        // receives wasCancelled TRUE with a null throwable.
        cancelDownload(issueId, deleteLibraryIssue, null);
    }

    /**
     * Starts the download/processing of a specified issue
     *
     * @param issueId an issue id
     * @param issueValues an issue values
     * @param listener a listener for issue ready/error callbacks
     */
    public void download(UUID issueId, ContentValues issueValues, DownloadCallbacks listener) {
        Assertions.assertMainThread();

        // Runs before any Maggio.getInstance() call on the download path.
        mMaggioConfigurator.ensureMaggio();

        Log.debug("uri: " + issueId + ", listener: " + listener);

        // A repeat request for an id already in mTasks does not start anything. The existing
        // task's listener is told of the failure with wasCancelled FALSE, and the listener passed
        // in this call is not used.
        DownloadTask task = mTasks.get(issueId);

        if (task == null) {
            startDownload(issueId, issueValues, listener);
        } else {
            Log.warn("Issue is already downloading: " + issueId);

            onDownloadProcessFinished(task,
                    Boolean.FALSE,
                    new Exception("Issue already being downloaded/processed"));
        }
    }

    /**
     * The error argument picks between two outcomes. A null error is a user cancel: STOPPED is
     * broadcast and the listener gets TRUE. A non-null error broadcasts ACTION_ERROR and passes
     * the error to the listener with FALSE. deleteLibraryIssue decides both whether stored data is
     * removed and which EventListener callback fires.
     */
    private void cancelDownload(UUID issueId, boolean deleteLibraryIssue, Throwable error) {
        Assertions.assertMainThread();

        mLastNotificationPostDates.remove(issueId); // so that the first progress notification is posted directly
        DownloadTask task = mTasks.get(issueId);
        if (task != null) {
            // error == null is passed as broadcastCancellation, so an error path sends no STOPPED
            // broadcast.
            cancelDownloadTask(issueId, task, error == null);

            if (deleteLibraryIssue) {
                deleteLibraryIssue(issueId);
            }

            if (deleteLibraryIssue) {
                mEventListener.onDownloadCancelled(task.issueValues);
            } else {
                mEventListener.onProcessingStopped(task.issueValues);
            }
        } else {
            Log.warn("could not find task to be cancelled, uri: " + issueId);
        }

        // Runs even when no task was found. An error broadcast is still sent in that case, while
        // onDownloadProcessFinished returns early on the null task.
        if (error != null) {
            notifyDownloadError(issueId);
            onDownloadProcessFinished(task, Boolean.FALSE, error);
        } else {
            onDownloadProcessFinished(task, Boolean.TRUE, null);
        }
    }

    /**
     * The exception text reaches the message only in debug configuration; otherwise the message is
     * empty. For example, in debug an IOException("x") gives " (java.io.IOException: x)".
     */
    private void notifyError(DownloadTask task, Exception e) {
        String message = "";

        if (mConfigProvider.isDebug() && e != null) {
            message = " (" + e.toString() + ")";
        }

        notifyError(task, message);
    }

    private void notifyError(DownloadTask task, String message) {
        Log.debug("");

        Intent i = new Intent(ACTION_ERROR)
                .putExtra(EXTRA_MESSAGE, message)
                .putExtra(EXTRA_UUID, task.issueId.toString());

        mBroadcastManager.sendBroadcast(i);
    }

    /**
     * Fetches download information and then either starts or continues the LibraryIssue download.
     * Both entry points run only after onLibraryIssue has set task.mLibraryIssue.
     */
    private void download(DownloadTask task, boolean continueDownload) {
        final ContentValues issueValues = task.issueValues;
        final LibraryIssue libraryIssue = task.mLibraryIssue;

        // With no provider, the task is cancelled with deletion through the error path, so the
        // listener gets FALSE and this exception.
        if (mDownloadInfoProvider == null) {
            Log.error("download info provider not set!");
            cancelDownload(task.issueId, true, new Exception("Download info provider has not been set"));
            return;
        }

        final String guid = issueValues.getAsString("guid");
        final boolean isFree;
        // If is_available_free is missing from the values, the issue is treated as not free.
        if (issueValues.get("is_available_free") != null) {
            isFree = issueValues.getAsBoolean("is_available_free");
        } else {
            isFree = false;
        }
        // The id is marked before subscribing so that a cancel arriving before the reply can be
        // detected in the callback.
        mIssuesWaitingForDownloadInformation.add(task.issueId);


        mDownloadInfoProvider.downloadInfo(guid, isFree).subscribe((downloadInfo, e) -> {
            if (!mIssuesWaitingForDownloadInformation.contains(task.issueId)) {
                // Download was cancelled

                return;
            }

            mIssuesWaitingForDownloadInformation.remove(task.issueId);

            if (downloadInfo != null) {
                // Stored so that dataProcessorForLibraryIssue can choose a decryptor once data
                // arrives.
                task.downloadInfo = downloadInfo;

                if (continueDownload) {
                    libraryIssue.continueDownload();
                } else {
                    libraryIssue.startDownload(
                            downloadInfo.getArchiveUrl(),
                            downloadInfo.getMetadataUrl(),
                            downloadInfo.getArchiveVersion(),
                            downloadInfo.getMetadataVersion(),
                            downloadInfo.getVariantName(),
                            true);
                }
            } else {
                Log.warn(e);

                // The failure cancels the task, deletes the library issue and delivers
                // onDownloadProcessFinished. The task object stays referenced here, so its
                // listener can still be reached below.
                cancelDownload(task.issueId, true, e);

                // Entitlement and token errors additionally trigger
                // onIssueDownloadFailedWithNoEntitlements, after the generic finish callback that
                // cancelDownload already sent.
                if (e instanceof DownloadInfoException.NoEntitlements
                        || e instanceof DownloadInfoException.InvalidEntitlements
                        || e instanceof DownloadInfoException.EntitlementsExpired
                        || e instanceof DownloadInfoException.NoToken) {
                    DownloadCallbacks listener = task.listener.get();
                    if (listener != null) {
                        Log.debug("notifying onIssueDownloadFailedWithNoEntitlements");
                        listener.onIssueDownloadFailedWithNoEntitlements(task.issueId);
                    } else {
                        Log.warn("not notifying about issue ready, listener already released");
                    }
                }
            }
        });
    }

    /**
     * STARTING is broadcast before the values are checked. An empty ContentValues therefore
     * produces STARTING, no task, and a direct "Issue not found" callback to the listener.
     */
    private void startDownload(UUID issueId, ContentValues issueValues, DownloadCallbacks listener) {
        notifyDownloadStarting(issueId);

        if (issueValues.size() > 0) {
            final DownloadTask task = new DownloadTask(issueId, issueValues, listener);
            mTasks.put(issueId, task);
            submitDownload(task);
        } else {
            Log.error("no such issue to download, uri: " + issueId);
            listener.onDownloadProcessFinished(issueId, Boolean.FALSE, new Exception("Issue not found"));
        }
    }

    private void startDownload(DownloadTask task) {
        download(task, false);
    }

    /**
     * The waiting flag is removed first so a pending download-info reply is ignored. The task then
     * leaves mTasks, but its LibraryIssue stays in mIssues.
     */
    private void cancelDownloadTask(UUID issueId, DownloadTask task, boolean broadcastCancellation) {
        mIssuesWaitingForDownloadInformation.remove(issueId);

        cancelDownload(task);

        if (broadcastCancellation) {
            notifyDownloadStopped(issueId);
        }

        mTasks.remove(issueId);
    }

    private void continueDownload(DownloadTask task) {
        download(task, true);
    }

    /**
     * Used when the existing on-disk data cannot be loaded or a file is missing: clears the stored
     * issue state, then builds a fresh LibraryIssue in the given directory.
     */
    private void deleteIssueDirAndDownload(File downloadDir, UUID issueId, String guid, ContentValues values) {
        deleteLibraryIssue(issueId);
        downloadNewIssue(downloadDir, issueId, guid, values);
    }

    /**
     * On-disk state is always marked absent. Maggio deletion runs only when a LibraryIssue for the
     * id is cached in mIssues.
     */
    private void deleteLibraryIssue(UUID issueId) {
        mOnDiskEditionsProvider.updateOnDiskStateForIssue(issueId, false, false, null);
        mIssuesWaitingForDownloadInformation.remove(issueId);

        LibraryIssue libraryIssue = mIssues.get(issueId);
        if (libraryIssue != null) {
            Maggio.getInstance().deleteLibraryIssue(libraryIssue);
            mIssues.remove(issueId);
        }
    }

    private void downloadNewIssue(File downloadDir, UUID issueId, String guid, ContentValues values) {
        // mkdirs also returns false when the directory already exists, so a false result is only
        // logged and creation continues.
        if (!downloadDir.mkdirs()) {
            Log.warn("Could not create directory: " + downloadDir);
        }

        final LibraryIssue libraryIssue = Maggio.getInstance().createLibraryIssue(guid, downloadDir);

        onLibraryIssue(issueId, libraryIssue, values);
    }

    /**
     * A per-issue data IV from the download info takes precedence; an empty one falls back to the
     * configured IV.
     */
    private String getDataEncryptionIv(DownloadInfo downloadinfo) {
        String dataEncryptionIv = downloadinfo.getDataIv();

        if (TextUtils.isEmpty(dataEncryptionIv)) {
            dataEncryptionIv = mConfigProvider.dataEncryptionIv();
        }

        return dataEncryptionIv;
    }

    private String getDataEncryptionKey() {
        return mConfigProvider.dataEncryptionKey();
    }

    /**
     * Formats a bytes-per-second speed with Locale.US so the decimal separator is a dot. For
     * example, 512000 B/s gives 500 kB/s, 1572864 B/s is 1536 kB and gives "1.5 MB/s", exactly
     * 1024 kB stays "1024 kB/s", and zero or a negative value gives an empty string.
     */
    private static String getDownloadSpeedString(double speedInB) {
        String result = "";

        if (speedInB > 0) {
            double speedInkB = speedInB / 1024;

            if (speedInkB > 1024) {
                double speedInMB = speedInkB / 1024;
                String s = String.format(Locale.US, "%.1f", speedInMB);
                result = s + " MB/s";
            } else {
                String s = String.format(Locale.US, "%.0f", speedInkB);
                result = s + " kB/s";
            }
        }

        return result;
    }

    /**
     * The cast selects the Exception overload, so the error broadcast carries an empty message.
     * The task is dropped without a STOPPED broadcast, and the listener gets FALSE.
     */
    private void handleIssueOpeningError(DownloadTask task) {
        notifyError(task, (Exception) null);
        cancelDownloadTask(task.issueId, task, false);
        onDownloadProcessFinished(task, Boolean.FALSE, new Exception("Issue could not be opened"));
    }

    private void notifyDownloadCompleted(UUID issueId) {
        Log.debug("download completed for: " + issueId);

        // If the task was cancelled before the delegate reported completion, neither the
        // completion event nor the broadcast is sent.
        DownloadTask task = mTasks.get(issueId);
        if (task == null) {
            // Download was already cancelled

            return;
        }

        writeEventDownloadCompleted(task);

        Intent i = new Intent(ACTION_DOWNLOAD_COMPLETED)
                .putExtra(EXTRA_UUID, task.issueId.toString());

        mBroadcastManager.sendBroadcast(i);
    }

    private void notifyDownloadError(UUID issueId) {
        Log.debug("");

        Intent i = new Intent(ACTION_ERROR)
                .putExtra(EXTRA_UUID, issueId.toString());

        mBroadcastManager.sendBroadcast(i);
    }

    private void notifyDownloadProgressed(UUID issueId, long downloadedBytes, long expectedBytes, double currentDownloadSpeedInB, boolean preparedForPresentation) {
        DownloadTask task = mTasks.get(issueId);
        if (task == null) {
            // Download was already cancelled

            return;
        }

        // Throttles progress broadcasts per issue. A missing entry counts as time 0, so the first
        // update always posts. For example, after a post at 1000 ms, an update at 1200 ms is
        // skipped and one at 1250 ms is posted.
        final boolean progressKnown = expectedBytes > 0;
        long lastNotificationPostDate = 0;
        if (mLastNotificationPostDates.containsKey(issueId)) {
            lastNotificationPostDate = mLastNotificationPostDates.get(issueId);
        }
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastNotificationPostDate >= 250) {
            postDownloadProgressBroadcast(issueId, downloadedBytes, expectedBytes, currentDownloadSpeedInB, preparedForPresentation, progressKnown);
            mLastNotificationPostDates.put(issueId, currentTime);
        }
    }

    private void notifyDownloadStarting(UUID issueId) {
        Log.debug("");

        Intent i = new Intent(ACTION_DOWNLOAD_STARTING)
                .putExtra(EXTRA_UUID, issueId.toString())
                .putExtra(EXTRA_PROGRESS, NO_PROGRESS);

        mBroadcastManager.sendBroadcast(i);
    }

    private void notifyDownloadStopped(UUID issueId) {
        Log.debug("");

        Intent i = new Intent(ACTION_STOPPED)
                .putExtra(EXTRA_UUID, issueId.toString());

        mBroadcastManager.sendBroadcast(i);
    }

    /**
     * Finishes a task successfully: records the event, applies the zoom limit, marks the issue on
     * disk with the current date, broadcasts ISSUE_READY, gives the listener the reading intent
     * followed by onDownloadProcessFinished, and removes the task. With no task, only the throttle
     * entry is cleared.
     */
    private void notifyIssueReady(UUID issueId, LibraryIssue libraryIssue) {
        Log.debug("notifyIssueReady for " + issueId);

        mLastNotificationPostDates.remove(issueId);

        DownloadTask task = mTasks.get(issueId);

        if (task != null) {
            writeEventIssueReady(task.issueValues);

            libraryIssue.setCustomMaximumZoomFactor(mConfigProvider.issueMaxZoomFactor());

            mOnDiskEditionsProvider.updateOnDiskStateForIssue(issueId, true, true, new Date());

            Log.debug("sending issue ready broadcast");
            Intent i = new Intent(ACTION_ISSUE_READY).putExtra(EXTRA_UUID, task.issueId.toString());
            mBroadcastManager.sendBroadcast(i);

            DownloadCallbacks listener = task.listener.get();
            if (listener != null) {
                Log.debug("notifying onIssueReady ");
                listener.onIssueReady(issueId, libraryIssue.intentForReadingActivity(mContext, mAnalyticsListener));

                Log.debug("notifying onDownloadProcessFinished");
                listener.onDownloadProcessFinished(issueId, Boolean.FALSE, null);
            } else {
                Log.warn("not notifying about issue ready, listener already released");
            }

            mTasks.remove(issueId);
        } else {
            Log.warn("there was no task for uri: " + issueId);
        }
    }

    /**
     * A null task is tolerated because the cancel paths call this even when no task was found for
     * the id.
     */
    private void onDownloadProcessFinished(DownloadTask task, Boolean wasCancelled, Throwable throwable) {
        if (task == null)
            return;

        DownloadCallbacks listener = task.listener.get();
        if (listener != null) {
            Log.debug("notifying onDownloadProcessFinished");
            listener.onDownloadProcessFinished(task.issueId, wasCancelled, throwable);
        } else {
            Log.warn("not notifying about issue ready, listener already released");
        }
    }

    private void onLibraryIssue(UUID issueId, LibraryIssue libraryIssue, ContentValues issueValues) {
        Log.debug("onLibraryIssue: " + libraryIssue + ", values: " + issueValues);

        // The task may be gone if it was cancelled while Maggio was loading or creating the
        // LibraryIssue; the issue is then left unused.
        final DownloadTask task = mTasks.get(issueId);

        if (task == null) {
            Log.warn("libraryIssue received but task already removed, issueUri: " + issueId);
            return;
        }

        // The first LibraryIssue stored for an id stays cached, but the task always uses the one
        // passed in.
        if (!mIssues.containsKey(issueId)) {
            mIssues.put(issueId, libraryIssue);
        }

        task.mLibraryIssue = libraryIssue;

        // This guid is the issue UUID string, not the "guid" value from the ContentValues. It
        // names the download directory and is passed on if the issue has to be recreated.
        final String guid = issueId.toString();
        final File downloadDir = DataStorage.issueDownloadDir(mContext, mStorageLocation, guid);

        libraryIssue.setLoadDelegate(new LoadDelegateSupport() {
            @Override
            public DataProcessor dataProcessorForLibraryIssue(LibraryIssue libraryIssue, boolean taskFinished) {
                // Chooses how downloaded data is processed. With no download info, the data passes
                // through unchanged. When the content IV is empty or the literal "null", the
                // content key is used as given with the data IV. Otherwise the hex content key is
                // decrypted with the configured data key and the content IV, re-encoded as hex,
                // and used with the data IV. A missing key or IV throws IllegalStateException.
                DownloadInfo info = task.downloadInfo;
                if (info == null) {
                    // Without download info the data is used as is: no decryption/no unzipping.

                    return NoOpDataProcessor.INSTANCE;
                }

                String contentDecryptionKey = info.getDecryptKey();
                String contentDecryptionIv = info.getIv();

                if (TextUtils.isEmpty(contentDecryptionIv) || contentDecryptionIv.equals("null")) {
                    final String dataEncryptionIv = getDataEncryptionIv(task.downloadInfo);

                    if (TextUtils.isEmpty(dataEncryptionIv) || dataEncryptionIv.equals("null")) {
                        throw new IllegalStateException("no dataEncryptionIV in who-am-i data");
                    }

                    return CryptorDataProcessor.newAESNoPaddingDecryptor(dataEncryptionIv, contentDecryptionKey);
                } else {
                    if (!TextUtils.isEmpty(contentDecryptionKey) && !TextUtils.isEmpty(contentDecryptionIv)) {
                        String dataEncryptionKey = getDataEncryptionKey();
                        String dataEncryptionIv = getDataEncryptionIv(task.downloadInfo);

                        if (!TextUtils.isEmpty(dataEncryptionIv) && !TextUtils.isEmpty(dataEncryptionKey)) {
                            byte[] contentDecryptionKeyBytes = StringUtils.hexStringToByteArray(contentDecryptionKey);
                            byte[] decryptedKeyBytes = StringUtils.decryptBytes(contentDecryptionKeyBytes, dataEncryptionKey, contentDecryptionIv);
                            String decryptedContentKey = StringUtils.byteArrayToHexString(decryptedKeyBytes);

                            return CryptorDataProcessor.newAESNoPaddingDecryptor(dataEncryptionIv, decryptedContentKey);
                        } else {
                            throw new IllegalStateException("no encryption keys in who-am-i data");
                        }
                    } else {
                        throw new IllegalStateException("no encryption keys in issue data");
                    }
                }
            }

            @Override
            public void libraryIssueDownloadCompleted(LibraryIssue libraryIssue) {
                notifyDownloadCompleted(issueId);
            }

            @Override
            public void libraryIssueDownloadProgressed(LibraryIssue libraryIssue, long bytesDownloadedSoFar, long bytesTotalSizeExpected) {
                notifyDownloadProgressed(issueId, bytesDownloadedSoFar, bytesTotalSizeExpected, libraryIssue.getLoadState().getCurrentDownloadSpeed(), libraryIssue.isPreparedForPresentation());
            }

            @Override
            public void libraryIssueFinishedProcessing(LibraryIssue libraryIssue) {
                mEventListener.onProcessingCompleted(task.issueValues);
            }

            @Override
            public void libraryIssueLoadFailed(LibraryIssue libraryIssue, Exception e) {

                // A missing file rebuilds the issue from scratch and returns without sending any
                // error or cancel notification.
                if (e != null && e.getCause() instanceof FileNotFoundException) {
                    deleteIssueDirAndDownload(downloadDir, issueId, guid, issueValues);
                    return;
                } else if (libraryIssue.getLoadState() != null && !libraryIssue.getLoadState().isDoneDownloading()) {
                    Log.error("libraryIssueLoadFailed, not downloaded, deleting data, libraryIssue: " + libraryIssue + ", " + e);
                    // While still downloading, the stored data is kept only when the failure is a
                    // DownloadErrorException; any other exception deletes it.
                    boolean deleteData = !(e instanceof DownloadErrorException);
                    cancelDownload(issueId, deleteData, e);
                } else {
                    Log.warn("libraryIssueLoadFailed, already downloaded, ignoring error, libraryIssue: " + libraryIssue, e);
                    final Exception defaultException = new Exception("Issue already downloaded");
                    // Once downloading is done, the data is kept, and a placeholder exception
                    // stands in when none was supplied so the error path is still taken.
                    final Exception exception = e != null ? e : defaultException;

                    cancelDownload(issueId, false, exception);
                }
                // Sent after cancelDownload has already broadcast an ACTION_ERROR with no message,
                // so these failures produce two error broadcasts, the second carrying the message.
                notifyError(task, e);
            }

            @Override
            public void libraryIssueReadyForPresentationPreparation(LibraryIssue libraryIssue) {
                // The issue is marked as present on disk before preparation starts, so the state
                // is recorded even if preparation later fails.
                mOnDiskEditionsProvider.updateOnDiskStateForIssue(issueId, true, true, new Date());

                startPreparingForPresentation(task, issueId, libraryIssue);
            }

            @Override
            public void libraryIssueResumedDownload(LibraryIssue libraryIssue) {
                mEventListener.onDownloadResumed(task.issueValues);
            }

            @Override
            public void libraryIssueStartedDownload(LibraryIssue libraryIssue) {
                Log.debug("libraryIssueStartedDownload");
                mEventListener.onDownloadBegan(task.issueValues);
            }
        });

        // Checks run in this order: already prepared means ready at once; ready to prepare starts
        // preparation; if not loading, the download is started or continued, or processing is
        // continued. A LibraryIssue that is still loading, or that offers none of these options,
        // is treated as an opening error.
        if (libraryIssue.isPreparedForPresentation()) {
            Log.debug("onLibraryIssue: isPreparedForPresentation == true");
            notifyIssueReady(issueId, libraryIssue);
        } else if (libraryIssue.isReadyToBePreparedForPresentation()) {
            Log.debug("onLibraryIssue: isReadyToBePreparedForPresentation");
            startPreparingForPresentation(task, issueId, libraryIssue);
        } else if (!libraryIssue.isLoading()) {
            if (libraryIssue.isDownloadStartable()) {
                startDownload(task);
            } else if (libraryIssue.isDownloadContinuable()) {
                continueDownload(task);
            } else if (libraryIssue.isProcessingContinuable()) {
                libraryIssue.continueProcessing();
                mEventListener.onProcessingResumed(task.issueValues);
            } else {
                Log.error("no options to process libraryIssue: " + libraryIssue);
                handleIssueOpeningError(task);
            }
        } else {
            Log.error("onLibraryIssue: other state, libraryIssue: " + libraryIssue);
            handleIssueOpeningError(task);
        }
    }

    private void postDownloadProgressBroadcast(UUID issueId, float downloadedBytes, float expectedBytes, double currentDownloadSpeedInB, boolean preparedForPresentation, boolean progressKnown) {
        Log.verbose("");

        final Intent downloadProgressChangeIntent = new Intent(ACTION_DOWNLOAD_PROGRESS_CHANGE);

        int progressPercentage = NO_PROGRESS;
        if (progressKnown) {
            // The long byte counts arrive here as floats, and the percentage truncates toward
            // zero. For example, 3000000 of 12000000 gives 25, and 999 of 1000 gives 99.
            progressPercentage = (int) (downloadedBytes / expectedBytes * 100.0f);
        }
        downloadProgressChangeIntent.putExtra(EXTRA_PROGRESS, progressPercentage);
        // The byte counts are stored as float extras because of this method's parameter types, so
        // receivers must read them as floats.
        downloadProgressChangeIntent.putExtra(EXTRA_PROGRESS_DOWNLOADED_BYTES, downloadedBytes);
        downloadProgressChangeIntent.putExtra(EXTRA_PROGRESS_EXPECTED_BYTES, expectedBytes);
        downloadProgressChangeIntent.putExtra(EXTRA_UUID, issueId.toString());
        downloadProgressChangeIntent.putExtra(EXTRA_DOWNLOAD_SPEED_STRING, getDownloadSpeedString(currentDownloadSpeedInB));
        downloadProgressChangeIntent.putExtra(EXTRA_PREPARED_FOR_PRESENTATION, preparedForPresentation);

        mBroadcastManager.sendBroadcast(downloadProgressChangeIntent);
    }

    /**
     * The zoom limit is set before preparation starts. Success leads to notifyIssueReady; failure
     * reports to the error handler, broadcasts an error and cancels with deletion.
     */
    private void startPreparingForPresentation(DownloadTask task, UUID issueId, LibraryIssue libraryIssue) {
        Log.verbose("startPreparingForPresentation, uri: " + issueId);

        libraryIssue.setCustomMaximumZoomFactor(mConfigProvider.issueMaxZoomFactor());

        libraryIssue.startPreparingForPresentation(new LibraryIssue.PreparationListener() {
            @Override
            public void onLibraryIssuePrepared(LibraryIssue libraryIssue) {
                notifyIssueReady(issueId, libraryIssue);
            }

            @Override
            public void onLibraryIssuePreparationFailed(LibraryIssue libraryIssue, Exception e) {
                mErrorHandler.onIssuePreparationFailed("libraryIssue: " + libraryIssue, e);

                notifyError(task, e);
                cancelDownload(issueId, true, e);
            }
        });
    }

    /**
     * Obtains the LibraryIssue in one of four ways. An existing directory with a cached issue
     * reuses it, and an existing directory without one loads it through Maggio. No directory but a
     * cached issue recreates the directory and reuses the issue. Otherwise a new issue is created.
     */
    private void submitDownload(DownloadTask task) {
        final UUID issueId = task.issueId;
        final ContentValues values = task.issueValues;
        final String guid = values.getAsString("guid");
        final File downloadDir = DataStorage.issueDownloadDir(mContext, mStorageLocation, issueId.toString());

        final LibraryIssue existingLibraryIssue = mIssues.get(issueId);

        if (downloadDir != null && downloadDir.exists()) {
            Log.debug("loading libraryIssue from existing data");
            if (existingLibraryIssue != null) {
                onLibraryIssue(issueId, existingLibraryIssue, values);
            } else {
                Maggio.getInstance()
                        .loadLibraryIssue(guid, downloadDir, new Maggio.LibraryIssueAdditionListener() {
                            @Override
                            public void onLoadedLibraryIssue(Maggio maggio, LibraryIssue libraryIssue, File basePath) {
                                onLibraryIssue(issueId, libraryIssue, values);
                            }

                            @Override
                            public void onFailedLoadingLibraryIssue(Maggio maggio, String issueGuid, File basePath, Exception e) {
                                Log.error("issueID: " + issueGuid + ", filePath: " + basePath, e);

                                // The issue is recreated from scratch before the failure is
                                // reported. The listener then receives FALSE with the load
                                // exception even though the new download may continue.
                                deleteIssueDirAndDownload(downloadDir, issueId, guid, values);

                                mEventListener.onDownloadFailed(task.issueValues);

                                onDownloadProcessFinished(task, Boolean.FALSE, e);
                            }
                        });
            }
        } else {
            Log.debug("no previous issue directory, create");
            if (existingLibraryIssue != null && downloadDir != null) {
                if (!downloadDir.mkdirs()) {
                    Log.warn("Could not create directory: " + downloadDir);
                }
                onLibraryIssue(issueId, existingLibraryIssue, values);
            } else {
                downloadNewIssue(downloadDir, issueId, guid, values);
            }
        }
    }

    private void writeEventDownloadCompleted(DownloadTask task) {
        // Duration measured from the DownloadTask constructor, so it includes the wait for
        // download information and any loading of on-disk data.
        mEventListener.onDownloadCompleted(task.issueValues, System.currentTimeMillis() - task.startMillis);
    }

    private void writeEventIssueReady(ContentValues issueValues) {
        mEventListener.onDownloadedIssueIsReadyToRead(issueValues);
    }

    /**
     * Deletes the whole issues cache directory and recreates it empty; nothing happens if it does
     * not exist.
     */
    public void cleanIssueCacheDir(Context context) {
        File issueCacheDir = DataStorage.issuesCacheDir(context, mStorageLocation);

        if (issueCacheDir != null && issueCacheDir.exists()) {
            IOUtils.deleteDirQuietly(issueCacheDir);

            if (!issueCacheDir.mkdirs()) {
                Log.warn("Could not recreate issues cache dir.");
            }
        }
    }

    /**
     * The download directory is deleted in the background, and the completion is called directly
     * when there is nothing to delete. The ads container deletion is queued on the main thread
     * executor in both cases.
     */
    public void cleanIssueDownloadDir(Context context, String guid, AdManager adManager, final IOUtils.DeleteCompletion completion) {
        File downloadDir = DataStorage.issueDownloadDir(context, mStorageLocation, guid);

        if (downloadDir != null && downloadDir.exists()) {
            IOUtils.deleteDirQuietlyInBackground(downloadDir, completion);
        } else if (completion != null) {
            completion.onDeletionCompleted();
        }

        final File assetContainer = new File(downloadDir, "ads");
        mMainThreadExecutor.execute(() -> adManager.deleteContainer(assetContainer));
    }

    /**
     * Cancels every cached issue as a user cancel: STOPPED is broadcast, listeners get TRUE and
     * onProcessingStopped fires. Each issue is then deleted through Maggio. With
     * keepWhoAmIProcessing, ids still awaiting download information keep running, but mIssues is
     * still cleared completely.
     */
    public void deleteAllIssues(boolean keepWhoAmIProcessing) {
        for (UUID key : mIssues.keySet()) {
            if (keepWhoAmIProcessing && mIssuesWaitingForDownloadInformation.contains(key)) {
                continue;
            }

            mIssuesWaitingForDownloadInformation.remove(key);
            cancelDownload(key, false, null);

            final LibraryIssue libraryIssue = mIssues.get(key);
            if (libraryIssue != null) {
                Maggio.getInstance().deleteLibraryIssue(libraryIssue);
            }
        }
        mIssues.clear();
    }

    /**
     * Drops any active task with a STOPPED broadcast but calls no listener or EventListener, then
     * removes the stored issue.
     */
    public void deleteIssue(UUID issueId) {
        Assertions.assertMainThread();

        DownloadTask task = mTasks.get(issueId);
        if (task != null) {
            cancelDownloadTask(issueId, task, true);
        }

        deleteLibraryIssue(issueId);
    }

    /**
     * Receives only failures from presentation preparation.
     */
    public interface ErrorHandler {
        void onIssuePreparationFailed(String message, Throwable e);
    }

    /**
     * Every callback has an empty default, so implementations override only the events they need.
     */
    public interface EventListener {
        default void onDownloadBegan(ContentValues issueValues) {
        }

        default void onDownloadCancelled(ContentValues issueValues) {
        }

        default void onDownloadCompleted(ContentValues issueValues, long downloadTimeMilliSeconds) {
        }

        default void onDownloadedIssueIsReadyToRead(ContentValues issueValues) {
        }

        default void onDownloadFailed(ContentValues issueValues) {
        }

        default void onDownloadResumed(ContentValues issueValues) {
        }

        default void onProcessingCompleted(ContentValues issueValues) {
        }

        default void onProcessingResumed(ContentValues issueValues) {
        }

        default void onProcessingStopped(ContentValues issueValues) {
        }
    }

    /**
     * Supplies the fallback data IV, the key used to decrypt per-issue content keys, the debug
     * flag that adds exception text to error messages, and the maximum zoom factor.
     */
    public interface ConfigProvider {
        String dataEncryptionIv();

        String dataEncryptionKey();

        boolean isDebug();

        float issueMaxZoomFactor();
    }

    /**
     * Called at the start of every public download() call.
     */
    public interface MaggioConfigurator {
        void ensureMaggio();
    }

    /**
     * Tasks hold these callbacks through a WeakReference, so the caller must keep its own strong
     * reference or the callbacks are skipped with a warning.
     */
    public interface DownloadCallbacks {
        void onDownloadProcessFinished(UUID issueId, Boolean wasCancelled, Throwable throwable);

        void onIssueDownloadFailedWithNoEntitlements(UUID issueId);

        void onIssueReady(UUID issueId, Intent loadedIssueIntent);
    }

    /**
     * State of one download attempt. downloadInfo is filled in when the provider replies,
     * mLibraryIssue is set by onLibraryIssue, and startMillis is taken at construction for the
     * completion duration.
     */
    public static class DownloadTask {

        ContentValues issueValues;
        UUID issueId;
        DownloadInfo downloadInfo;
        LibraryIssue mLibraryIssue;
        final WeakReference<DownloadCallbacks> listener;
        long startMillis = System.currentTimeMillis();

        public DownloadTask(UUID issueId, ContentValues issueValues, DownloadCallbacks listener) {
            this.issueId = issueId;
            this.issueValues = issueValues;
            this.listener = new WeakReference<>(listener);
        }
    }
}
