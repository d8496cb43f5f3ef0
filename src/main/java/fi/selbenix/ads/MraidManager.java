/*
 * Keeps a locally cached MRAID script up to date. On construction and on each refresh, a
 * background step prunes old files through MraidFiles and reads the cached file's modification
 * time. A follow-up step then queues an in-memory download of the script for this SDK version,
 * sending If-Modified-Since when a cached copy exists. A completed download with status 200 or 206
 * and a non-empty body is saved through MraidFiles on the executor. The same URLDownload object is
 * reused for every refresh, and its conditional header is rewritten each time.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.utils.LegacyAsyncTask;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

class MraidManager {
    private final Executor mExecutor;
    private final IUrlDownloadQueue mDownloadQueue;
    private final URLDownload mMraidDownload;
    private final MraidFiles mMraidFiles;

    /**
     * Produces HTTP-date strings for If-Modified-Since. Locale.US keeps day and month names in
     * English whatever the device locale is, and the UTC zone is set in the constructor.
     */
    private final SimpleDateFormat mHttpDateFormat =
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

    public MraidManager(@NonNull String baseUrl, @NonNull String sdkVersion,
                        @NonNull File cacheDir, @NonNull Executor executor,
                        @NonNull IUrlDownloadQueue downloadQueue, @NonNull MraidFiles mraidFiles) {
        mExecutor = executor;
        mDownloadQueue = downloadQueue;

        // No separator is added, so baseUrl must end with a slash. For example, base "B/" and
        // version "V" give "B/android/mraid/V.mraid.js".
        String mercatorMraidURL = baseUrl + "android/mraid/" + sdkVersion + ".mraid.js";
        // configureMraidDownload reads mDownloadQueue, so the queue has to be assigned before this
        // call.
        mMraidDownload = configureMraidDownload(mercatorMraidURL);
        mMraidFiles = mraidFiles;

        // HTTP dates are expressed in GMT/UTC. Without this the formatter would use the device
        // zone and send a wrong time.
        mHttpDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The first freshness check and download start as soon as the manager is created, so
        // refresh is only needed for later checks.
        checkLocalMraidAndStartDownload();
    }

    public void refresh() {
        checkLocalMraidAndStartDownload();
    }

    private void checkLocalMraidAndStartDownload() {
        LegacyAsyncTask.asyncTask(
            () -> {
                // check local file last modified date
                mMraidFiles.removeOldMraidFiles();
                // The modification time of the cached file becomes the If-Modified-Since value in
                // the next step.
                File downloadedFile = mMraidFiles.getMraidFile();
                if (!downloadedFile.exists()) {
                    Log.warn("MRAID file not found from " + downloadedFile.getPath());
                    // A null date tells the next step that there is no cached copy, so an
                    // unconditional download is made.
                    return null;
                }
                return new Date(downloadedFile.lastModified());
            },
            (lastModified) -> {
                // start the download (always)
                Log.debug("Starting MRAID download...");
                // The download is null when the URL could not be parsed, and then nothing is
                // queued.
                if (mMraidDownload == null) {
                    return null;
                }

                if (lastModified != null) {
                    String lastModifiedHeaderValue = mHttpDateFormat.format(lastModified);
                    mMraidDownload.setRequestHeader("If-Modified-Since", lastModifiedHeaderValue);
                } else {
                    // The header is cleared explicitly because the download object is reused.
                    // Otherwise a date from an earlier refresh could still be sent after the
                    // cached file was removed.
                    mMraidDownload.setRequestHeader("If-Modified-Since", null);
                }

                mDownloadQueue.queueDownload(mMraidDownload);
                return null;
            },
            mExecutor
        );
    }

    private URLDownload configureMraidDownload(String mraidUrl) {
        // configure download
        URL url = URLDownload.getUrlFromString(mraidUrl);
        if (url ==  null) {
            Log.error("Invalid URL.");
            return null;
        }

        URLDownload download = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);
        download.setCanTryResume(false);
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(@NonNull URLDownload download, boolean succeeded, Exception exception) {
               // Only 200 and 206 count as new content. A 304 Not Modified or any other status
               // leaves the cached script as it is.
               if (succeeded && (download.getHttpStatusCode() == 200 || download.getHttpStatusCode() == 206)) {
                   mraidDownloaded(download.getResponseAsUTF8String());
               }
            }
        });

        return download;
    }

    private void mraidDownloaded(String mraid) {
        Log.debug("");

        // A null or empty body is rejected, so an empty script never overwrites the cache.
        if (mraid == null || mraid.length() == 0) {
            Log.error("Invalid MRAID value.");
            return;
        }

        Function0<Unit> mraidBlock = () -> saveMraid(mraid);
        // The save runs on the executor rather than on the thread that delivered the completion
        // callback.
        LegacyAsyncTask.voidAsyncTask(mraidBlock, mExecutor);
    }

    private Unit saveMraid(String mraid) {
        // update MRAID cache
        mMraidFiles.saveMraid(mraid);
        // Kotlin's Unit return is satisfied by returning null, and the value is ignored.
        return null;
    }
}
