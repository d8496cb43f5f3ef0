/*
 * Schedules uploads with a main-looper Handler: resume posts the upload task at once, each run
 * reposts it UPLOAD_INTERVAL_MS later, and pause cancels it. Every store access is queued on the
 * background executor, where start also opens the store. An upload reads the pending events, POSTs
 * them as one JSON body and deletes them up to the batch's highest event number only after a 2xx
 * answer.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.urldownload.URLDownload;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

/**
 * Stores analytics events in the event store and, while resumed, uploads them in batches to the
 * analytics server every UPLOAD_INTERVAL_MS; a batch is deleted once the server accepted it.
 * The store is opened on the background executor, which every store access goes through first.
 */
class AnalyticsUploader implements IAnalyticsLogger {
    private static final long UPLOAD_INTERVAL_MS = 60_000;

    private final String mApplicationIdentifier;
    private final IAnalyticsUserTokenDownloader mTokenDownloader;
    private final Executor mMainExecutor;
    private final Executor mBackgroundExecutor;
    private final String mUploadUrl;
    private final AppdataNetworking mNetworking;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks in resume and pause cancels exactly the
     * pending task.
     */
    private final Runnable mUploadTask = this::uploadAndReschedule;
    private volatile AnalyticsEventStore mEventStore;
    /**
     * Blocks a new upload while one is in flight. It is cleared when the store reports nothing to
     * send, when the URL is invalid, or when the server answers, whatever the answer.
     */
    private boolean mUploading;

    AnalyticsUploader(@NonNull String applicationIdentifier, @NonNull IAnalyticsUserTokenDownloader tokenDownloader,
                      @NonNull Executor mainExecutor, @NonNull Executor backgroundExecutor,
                      @NonNull String uploadUrl, @NonNull AppdataNetworking networking) {
        mApplicationIdentifier = applicationIdentifier;
        mTokenDownloader = tokenDownloader;
        mMainExecutor = mainExecutor;
        mBackgroundExecutor = backgroundExecutor;
        mUploadUrl = uploadUrl;
        mNetworking = networking;
    }

    void start(@NonNull Context context) {
        mBackgroundExecutor.execute(() -> mEventStore = new AnalyticsEventStore(
                context, mMainExecutor, mBackgroundExecutor, mApplicationIdentifier, mTokenDownloader));
    }

    /**
     * Runs the action on the main thread with the store, once the store has been opened.
     */
    private void withEventStore(@NonNull StoreAction action) {
        mBackgroundExecutor.execute(() -> {
            AnalyticsEventStore store = mEventStore;
            // The field is read on the background executor, after any work queued there earlier,
            // and the action gets the value read at that moment.
            mMainExecutor.execute(() -> action.run(store));
        });
    }

    private interface StoreAction {
        void run(AnalyticsEventStore store);
    }

    @Override
    public void addAnalyticsEvent(@NonNull Event event) {
        // Unlike the other store calls, the event is added on the background executor itself, not
        // on the main one.
        mBackgroundExecutor.execute(() -> mEventStore.addEvent(event));
    }

    void getUserToken(@NonNull IAnalyticsUserTokenDownloader.TokenListener listener) {
        withEventStore(store -> store.getUserToken(listener));
    }

    void resume() {
        // Removing first stops repeated resume calls from stacking up several upload loops.
        mHandler.removeCallbacks(mUploadTask);
        mHandler.post(mUploadTask);
    }

    void pause() {
        mHandler.removeCallbacks(mUploadTask);
    }

    void invalidate() {
        // Stops the upload schedule first; a request that was already sent is not cancelled.
        pause();
        withEventStore(AnalyticsEventStore::clearEventStore);
    }

    private void uploadAndReschedule() {
        upload();
        // Rescheduled whether or not this round uploaded anything; for example, a round skipped
        // because an upload is still in flight waits another 60 seconds.
        mHandler.postDelayed(mUploadTask, UPLOAD_INTERVAL_MS);
    }

    private void upload() {
        if (mUploading) {
            return;
        }
        mUploading = true;
        withEventStore(store -> store.getEvents(result -> {
            // Nothing to send, so the flag is cleared and no request is made.
            if (result.events == null || result.highestEventNumber == AnalyticsEventStore.NO_EVENTS) {
                mUploading = false;
                return;
            }
            postEvents(result, store);
        }));
    }

    private void postEvents(AnalyticsEventStore.EventsResult result, AnalyticsEventStore store) {
        URL url = URLDownload.getUrlFromString(mUploadUrl);
        if (url == null) {
            Log.error("Invalid URL.");
            mUploading = false;
            return;
        }
        URLDownload download = mNetworking.getUrlDownloadFactory().downloadToMemory(url);
        download.setCanTryResume(false);
        download.setRequestMethod(URLDownload.RequestMethod.POST);
        download.setContentType("application/json");
        download.setBytesToUpload(result.events.toString().getBytes(StandardCharsets.UTF_8));
        download.setRequestHeader("Richie-SDK-Version", RichieConstants.SDK_VERSION);
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(@NonNull URLDownload download, boolean success, @Nullable Exception exception) {
                boolean accepted = success && download.getHttpStatusCode() >= 200 && download.getHttpStatusCode() < 300;
                mMainExecutor.execute(() -> {
                    mUploading = false;
                    if (accepted) {
                        // Deletion happens only after a 2xx answer; on failure the events stay in
                        // the store and are sent again in a later round.
                        store.deleteEvents(result.highestEventNumber);
                    } else {
                        Log.warn("Analytics upload failed: " + download.getHttpStatusCode());
                    }
                });
            }
        });
        mNetworking.queueDownload(download);
    }
}
