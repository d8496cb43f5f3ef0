package fi.selbenix.common.networking;

import fi.selbenix.common.Mutable;

/**
 * Retry policy of a download: up to three retries after 1, 2 and 4 seconds. A failure after some
 * bytes arrived is retried at once and does not use up a retry, up to ten times.
 */
public class DownloadRetry {
    private static final int MAX_RETRIES = 3;
    private static final int MAX_PARTIAL_RETRIES = 10;

    private int mRetries;
    private int mPartialRetries;

    /** No response at all (0), timeouts, rate limits and server errors are worth another try. */
    public static boolean isRetryableFailureHTTPStatus(int httpStatusCode) {
        // Status 0 means no HTTP response arrived; the integer division by 100 covers 500 to 599.
        return httpStatusCode == 0 || httpStatusCode == 408 || httpStatusCode == 429 || httpStatusCode / 100 == 5;
    }

    public boolean shouldRetry(Mutable<Float> delaySeconds) {
        if (mRetries >= MAX_RETRIES) {
            return false;
        }
        // Retries 0, 1 and 2 wait 1, 2 and 4 seconds.
        delaySeconds.setValue((float) (1 << mRetries));
        mRetries++;
        return true;
    }

    public boolean shouldRetry(long bytesReceived, Mutable<Float> delaySeconds) {
        // When nothing arrived, or all ten partial retries are used up, this falls back to the
        // counted retries.
        if (bytesReceived <= 0 || mPartialRetries >= MAX_PARTIAL_RETRIES) {
            return shouldRetry(delaySeconds);
        }
        mPartialRetries++;
        delaySeconds.setValue(0.f);
        return true;
    }
}
