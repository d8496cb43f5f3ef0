package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.MutableBoolean;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * Wraps one URLDownload of an issue file and turns its callbacks into Listener events; a file
 * already on disk can be accepted through startProcessingExistingFile() instead of downloading
 * again.
 */
public class IssueDownload {

    /**
     * Every callback has an empty body, so subclasses override only the events they need.
     */
    public abstract static class Listener {

        public void issueDownloadDidStart(IssueDownload issueDownload) { }

        /**
         * Sent when processing of an existing file is completed.
         */
        public void issueDownloadDidProcessExistingFile(IssueDownload issueDownload) { }

        /**
         * Sent when HTTP response & status code is received from server: tells whether the
         * download is resumed and how many bytes have already been loaded.
         * External components may use this to display download statuses.
         */
        public void issueDownloadReceivedResponse(IssueDownload issueDownload, boolean isResumed,
                                                  long currentDownloadedLength) { }

        /**
         * Sent when we get an estimate for the expected final file size.
         */

        public void issueDownloadReceivedRequiredContentLength(IssueDownload issueDownload,
                                                         long requiredContentLength) { }

        /**
         *
         * @param issueDownload The IssueDownload object that received a bytes received event.
         * @param receivedTotalLength The total number of bytes received so far.
         * @param expectedTotalContentLength The total number of bytes expected to be received.
         */
        public void issueDownloadBytesReceived(IssueDownload issueDownload, long receivedTotalLength,
                                               long expectedTotalContentLength) { }

        /**
         * Sent when the download has completed successfully.
         */
        public void issueDownloadDidSucceed(IssueDownload issueDownload) { }

        /**
         * Sent when the download has failed.
         * Note: Cancelled download operations do not trigger errors.
         */
        public void issueDownloadDidFailWithError(IssueDownload download, Exception error) { }

    }

    private final IUrlDownloadQueue mURLDownloadQueue;
    private URLDownload mURLDownload;
    private final Executor mFileSystemExecutor;
    private final File mDestinationFile;
    private final Handler mMainThreadHandler;
    private boolean mProcessingFoundFullFile;
    /**
     * Starts as the constructor's expectedContentLength; if it is not positive, the first positive
     * length from a response becomes the required length.
     */
    private long mRequiredContentLength; // Negative unless known.
    private long mProcessedBytesCount;

    private Listener mListener;
    /**
     * Set by cancel() and cleared again by startDownload(); while set, start, response and
     * completion callbacks report nothing.
     */
    private boolean mCancelled;

    public IssueDownload(IUrlDownloadQueue downloadQueue, Executor fileSystemExecutor, URL url, File destinationFile,
                         long expectedContentLength) {
        mURLDownloadQueue = downloadQueue;
        mFileSystemExecutor = fileSystemExecutor;
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mRequiredContentLength = expectedContentLength;
        mDestinationFile = destinationFile;
        mCancelled = false;
        mURLDownload = downloadQueue.getUrlDownloadFactory().downloadToFile(url, destinationFile);
        // Both timeouts are 60000 ms, so a stalled connect or read fails after one minute and goes
        // through the single retry in onCompletion.
        mURLDownload.setConnectTimeout(60000);
        mURLDownload.setReadTimeout(60000);
        // Shared by every completion of this download: one failure triggers a retry, a second
        // reports an error, and any success resets it.
        final MutableBoolean hasRetriedNetworkError = new MutableBoolean(false);
        mURLDownload.setListener(new URLDownload.Listener() {

            @Override
            public void onReceivedResponse(URLDownload download) {
                Assertions.assertMainThread();

                if (mCancelled) {
                    return;
                }
                int statusCode = download.getHttpStatusCode();
                // Only OK(200), Partial Content(206) and Range Not Satisfiable(416) are accepted.
                // Note: HTTP_PARTIAL(206) is processed separately later in this method.
                if (statusCode != HttpURLConnection.HTTP_OK &&
                        statusCode != HttpURLConnection.HTTP_PARTIAL &&
                        statusCode != 416) {
                    // Whoops, we should cancel this download asap and report error.
                    download.cancel();
                    // Clearing the reference makes later startDownload() calls do nothing and
                    // makes getTotalDownloadedLength() return 0.
                    mURLDownload = null;

                    if (mListener != null) {
                        mListener.issueDownloadDidFailWithError(IssueDownload.this, new Exception(
                            "Received HTTP status code: " + statusCode));
                    }
                    return;
                }

                boolean isResumed = false;
                long processedContentLength = 0;
                // 206 means the server honoured the range, so bytes already on disk are kept.
                if (statusCode == HttpURLConnection.HTTP_PARTIAL) {
                    // Resumed. Remember how many bytes have been already loaded.
                    isResumed = true;
                }

                // Some paranoid checks whether server was able to resume download.
                if (download.getRangeBeginValue() > 0 && !isResumed) {
                    Log.warn("Server didn't resume download for url " + download.getURL());
                }

                long expectedContentLength = download.getExpectedTotalContentLength();

                // Looks like we got some content length and we're OK to proceed.
                // Notify listener about this if no required length was known before.
                if(expectedContentLength > 0) {
                    // A negative required length means none is known yet, so the server's length
                    // is adopted and reported once.
                    if (mRequiredContentLength < 0) {
                        mRequiredContentLength = expectedContentLength;
                        if (mListener != null) {
                            mListener.issueDownloadReceivedRequiredContentLength(IssueDownload.this, mRequiredContentLength);
                        }
                    }
                    else  {
                        // If we have an expected content length estimate, but we also have
                        // a required content length value from another source, then check them
                        // against each other.
                        if (mRequiredContentLength != expectedContentLength) {
                            // The expected content length doesn't match the required content
                            // length, so we must abort this immediately.
                            if (mRequiredContentLength > 0) {
                                String error = String.format(Locale.US, "Received expected content length %d doesn't match required length %d for URL '%s'.",
                                        expectedContentLength, mRequiredContentLength, download.getURL());
                                Log.error(error);
                                download.cancel();
                                mURLDownload = null;
                                // Looks like existing partial file is not usable: cancel processing.
                                if (mListener != null) {
                                    mListener.issueDownloadDidFailWithError(IssueDownload.this, new Exception(error));
                                }
                                return;
                            }
                            // Else we're handling unknown content length case.
                        }
                    }
                }

                if (isResumed) {
                    // When resumed, the reported progress starts at the range start, for example
                    // 500 when the request asked for bytes from 500 onward; otherwise it is 0.
                    processedContentLength = download.getRangeBeginValue();
                }

                if (mListener != null) {
                    // Notify listener about the final result of the response processing.
                    mListener.issueDownloadReceivedResponse(IssueDownload.this, isResumed, processedContentLength);
                }
            }

            @Override
            public void onCompletion(URLDownload download, boolean success, Exception exception) {
                Assertions.assertMainThread();
                if (mCancelled) {
                    return;
                }
                // The retry is queued before the flag is set. Both happen on the main thread, so
                // the flag is already set before that retry can complete.
                if (!success) {
                    // Retry once before reporting the failure.
                    if (!hasRetriedNetworkError.getValue()) {
                        // continueDownload() may report success straight away if an earlier
                        // existing-file check found a full-length file.
                        continueDownload();
                        hasRetriedNetworkError.setValue(true);
                        return;
                    }
                    if (mListener != null) {
                        mListener.issueDownloadDidFailWithError(IssueDownload.this, new DownloadErrorException("Download was not successful."));
                    }
                    // Resetting the flag lets a later manual restart get one more automatic retry.
                    hasRetriedNetworkError.setValue(false);
                    return;
                }
                hasRetriedNetworkError.setValue(false);
                int statusCode = download.getHttpStatusCode();
                // 416 passes onReceivedResponse but still ends here as a failure.
                if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_PARTIAL) {
                    if (mListener != null) {
                        mListener.issueDownloadDidSucceed(IssueDownload.this);
                    }
                } else {
                    String message =
                            String.format(Locale.US, "Download from URL '%s' failed HTTP status code %d.",
                                    download.getURL(), statusCode);
                    Log.error(message);
                    if (mListener != null) {
                        mListener.issueDownloadDidFailWithError(IssueDownload.this, new Exception(message));
                    }
                }
            }

            @Override
            public void onDownloadProgress(URLDownload download) {
                if (mListener != null) {
                    mListener.issueDownloadBytesReceived(IssueDownload.this, download.getReceivedTotalLength(),
                            download.getExpectedTotalContentLength());
                }
            }

            @Override
            public void onStart(URLDownload download) {
                Assertions.assertMainThread();
                if (mCancelled) {
                    return;
                }
                if (mListener != null) {
                    mListener.issueDownloadDidStart(IssueDownload.this);
                }
            }

        });
    }

    /**
     * Repeated calls do nothing. The URLDownload is dropped, so this object cannot be restarted
     * after cancel().
     */
    public void cancel() {
        if (mCancelled) {
            return;
        }
        mCancelled = true;
        if (mURLDownload != null) {
            mURLDownload.cancel();
            mURLDownload = null;
        }
    }

    /**
     * (Re)Start downloading the issue file. If there is a file with the exact same
     * name and location as the issue file and it contains the full file then instead update
     * processing status of the issue.
     */
    public void continueDownload() {
        // Without an HTTP response, a complete local file is reported as resumed with all bytes
        // already processed.
        if (mProcessingFoundFullFile) {
            if (mListener != null) {
                mListener.issueDownloadReceivedResponse(IssueDownload.this, true, mProcessedBytesCount);
                mListener.issueDownloadDidSucceed(IssueDownload.this);
            }
        } else {
            startDownload();
        }
    }

    /**
     * @return How many bytes have been downloaded
     */
    public long getTotalDownloadedLength() {
        if (mProcessingFoundFullFile) {
            return mProcessedBytesCount;
        }
        return mURLDownload != null ? mURLDownload.getReceivedTotalLength() : 0;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void startDownload() {
        // Does nothing after a failure or cancel has cleared mURLDownload; calling it again also
        // clears the cancelled flag.
        if (mURLDownload != null) {
            mCancelled = false;
            mURLDownloadQueue.queueDownload(mURLDownload);
        }
    }

    /**
     * Search for a local file with the same name as the issue download file.
     * @return True if local file is found, false if file is not found (nothing to do)
     */
    public boolean startProcessingExistingFile() {
        if(!mDestinationFile.exists()) {
            // File not existing == nothing to do, not an error.
            return false;
        }

        // The file length is read on the file-system executor; only the listener event goes back
        // to the main thread.
        mFileSystemExecutor.execute(this::readAndNotifyDataForExistingFile);
        return true;
    }

    private void readAndNotifyDataForExistingFile() {
        Assertions.assertNotMainThread();

        // These fields are written on the executor thread and read later by main-thread methods;
        // the code adds no synchronisation.
        mProcessedBytesCount = mDestinationFile.length();
        // A full file needs a known, positive required length that exactly matches the file size;
        // otherwise the file is treated as partial and the download resumes.
        mProcessingFoundFullFile = (mRequiredContentLength > 0) && (mRequiredContentLength == mProcessedBytesCount);

        // The state fields are updated before this check, so they hold results even when
        // cancellation suppresses the listener event.
        if (mCancelled) {
            return;
        }
        mMainThreadHandler.post(() -> {
            if(mListener != null) {
                mListener.issueDownloadDidProcessExistingFile(IssueDownload.this);
            }
        });
    }
}
