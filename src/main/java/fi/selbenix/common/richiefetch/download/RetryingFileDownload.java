/*
 * Wraps an inner download made by a factory and restarts it after a delay on retryable failures,
 * so the listener sees one download. Each start builds a new inner download, with timeout 5 on the
 * first request and 60 once retry state exists; this object listens to it. Failures go to
 * retryDownloadWithStatusCode, which asks DownloadRetry whether to retry and how long to wait,
 * then posts a delayed start or reports the failure. Cancelling bumps a counter so that delayed
 * retries scheduled earlier are dropped, and progress is passed on only when it exceeds what was
 * already reported.
 */
package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.Mutable;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.common.networking.DownloadRetry;

/** Implementation of IFileDownload that implements retry if the download fails.
 * This will treat the original download and any retries as one download request,
 * behaving much like a plain IFileDownload WRT status callbacks and cancellations.
 */
public class RetryingFileDownload implements IFileDownload, FileDownloadListener {
    private IFileDownload mFileDownload;
    private final TimeoutFileDownloadFactory mDownloadFactory;
    private DownloadRetry mDownloadRetry;
    private FileDownloadListener mFileDownloadListener;
    private final RunnableQueue mDelayedRetryQueue;
    /**
     * Bytes reported by the current attempt. It is reset to 0 by start, so the retry policy sees
     * only the failed attempt's progress.
     */
    private long mBytesReceived;
    /**
     * Generation counter raised by every cancel. A delayed retry runs only if the count is
     * unchanged since it was scheduled.
     */
    private int mCancelCount = 0;

    /**
     * Never reset between attempts. For example, if attempt one reaches 400 bytes, attempt two's
     * reports up to 400 are silent and only 401 onward is forwarded.
     */
    private long mHighestNotifiedReceivedBytes = 0;

    public RetryingFileDownload(TimeoutFileDownloadFactory downloadFactory, RunnableQueue delayedRetryQueue) {
        mDownloadFactory = downloadFactory;
        mDelayedRetryQueue = delayedRetryQueue;
    }

    private void retryDownloadWithStatusCode(int statusCode, final Exception error) {
        boolean shouldRetry;
        Mutable<Float> delaySecondsRef;

        // Created on the first failure; from then on, its existence also makes start request
        // timeout 60 instead of 5.
        if(mDownloadRetry == null) { mDownloadRetry = new DownloadRetry(); }

        delaySecondsRef = new Mutable<>(0.f);

        // With progress, the byte-count variant of the policy is asked, otherwise the plain one;
        // either writes the wait into delaySecondsRef.
        if (mBytesReceived > 0) {
            shouldRetry = mDownloadRetry.shouldRetry(mBytesReceived, delaySecondsRef);
        } else {
            shouldRetry = mDownloadRetry.shouldRetry(delaySecondsRef);
        }

        // Seconds are converted to milliseconds with truncation, so 1.5 gives 1500.
        long delayMs = (long)(1000.f * delaySecondsRef.getValue());
        if(shouldRetry) {
            final int cancelCount = mCancelCount;
            mDelayedRetryQueue.postDelayed(delayMs, () -> {
                // For example, a retry scheduled at count 0 is skipped if a cancel has since
                // raised the count to 1. A restart reuses the stored listener.
                if (cancelCount == mCancelCount) {
                    RetryingFileDownload.this.start(mFileDownloadListener);
                }
            });
        } else if (mFileDownloadListener != null){
            mFileDownloadListener.onFailedDownload(this, statusCode, error);
        }
    }

    @Override
    public void cancel() {
        mCancelCount++;
        if(mFileDownload != null) {
            mFileDownload.cancel();
        }
    }

    @Override
    public void onDownloadProgress(IFileDownload request, long receivedBytes, long totalBytes) {
        // Stored even when not forwarded, so the retry policy sees the latest byte count.
        mBytesReceived = receivedBytes;

        if (mHighestNotifiedReceivedBytes >= receivedBytes) {
            return;
        }

        mHighestNotifiedReceivedBytes = receivedBytes;

        if(mFileDownloadListener != null) {
            mFileDownloadListener.onDownloadProgress(this, receivedBytes, totalBytes);
        }
    }

    @Override
    public void onFailedDownload(IFileDownload fileDownload, int statusCode, Exception exception) {
        // Retryable HTTP statuses and 2xx statuses reported as failures are retried.
        if(DownloadRetry.isRetryableFailureHTTPStatus(statusCode)
                || (statusCode / 100) == 2) {
            retryDownloadWithStatusCode(statusCode, exception);
        } else {
            // Any other status is passed straight to the listener, with no retry.
            mFileDownloadListener.onFailedDownload(this, statusCode, exception);
        }
    }

    @Override
    public void onStart(IFileDownload request) { }

    @Override
    public void onSucceedDownloadToPath(IFileDownload request, String filePath, int statusCode) {
        // A completed download carrying a retryable status is retried instead of reported; the
        // file at filePath is left untouched here.
        if(DownloadRetry.isRetryableFailureHTTPStatus(statusCode)) {
            retryDownloadWithStatusCode(statusCode, null);
        } else if(mFileDownloadListener != null) {
            mFileDownloadListener.onSucceedDownloadToPath(this, filePath, statusCode);
        }
    }

    @Override
    public void start(FileDownloadListener listener) {
        mBytesReceived = 0;

        boolean isInitialRequest = (mDownloadRetry == null);

        mFileDownloadListener = listener;
        // Each call replaces the previous inner download, so cancel reaches only the latest one.
        mFileDownload = mDownloadFactory.getFileDownload(isInitialRequest ? 5 : 60);
        mFileDownload.start(this);
    }

    public interface TimeoutFileDownloadFactory {
        IFileDownload getFileDownload(int timeout);
    }
}
