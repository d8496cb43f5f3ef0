/*
 * getFileDownload parses the URL and returns a RetryingFileDownload over the retry queue, built
 * from a function that makes a new NetworkFileDownload for a given timeout. Each
 * NetworkFileDownload makes a file download through the networking object and sets both timeouts.
 * On start it turns URLDownload events into FileDownloadListener calls and queues itself with its
 * priority.
 */
package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.URL;

/**
 * Makes network downloads to files through the app data queue, retried as DownloadRetry decides.
 */
public class FileDownloadFactory implements IFileDownloadFactory {
    private final AppdataNetworking mNetworking;
    private final RunnableQueue mRetryQueue;

    public FileDownloadFactory(AppdataNetworking networking, RunnableQueue retryQueue) {
        mNetworking = networking;
        mRetryQueue = retryQueue;
    }

    @Override
    public IFileDownload getFileDownload(String url, String path, boolean prioritized) {
        final URL parsedUrl = URLDownload.getUrlFromString(url);
        // A URL that does not parse gives null instead of a download, so callers must check for
        // it.
        if (parsedUrl == null) {
            return null;
        }
        // The lambda makes a new attempt object on each call, each with the timeout it is given.
        return new RetryingFileDownload(timeout -> new NetworkFileDownload(parsedUrl, path, timeout, prioritized), mRetryQueue);
    }

    /** One attempt; timeout is the connect and read timeout in seconds. */
    private class NetworkFileDownload implements IFileDownload {
        private final URLDownload mDownload;
        private final boolean mPrioritized;

        NetworkFileDownload(URL url, String path, int timeout, boolean prioritized) {
            mDownload = mNetworking.downloadToFile(url, new File(path));
            // Seconds become milliseconds: a timeout of 30 gives 30000 for both the connect and
            // read timeouts.
            mDownload.setConnectTimeout(timeout * 1000L);
            mDownload.setReadTimeout(timeout * 1000L);
            mPrioritized = prioritized;
        }

        @Override
        public void start(FileDownloadListener listener) {
            // The path reported on success is the download's own destination file, read once at
            // start.
            final String path = mDownload.getDestinationFile().getAbsolutePath();
            mDownload.setListener(new URLDownload.Listener() {
                @Override
                public void onStart(URLDownload download) {
                    listener.onStart(NetworkFileDownload.this);
                }

                @Override
                public void onDownloadProgress(URLDownload download) {
                    listener.onDownloadProgress(NetworkFileDownload.this, download.getReceivedTotalLength(), download.getExpectedTotalContentLength());
                }

                @Override
                public void onCompletion(URLDownload download, boolean success, Exception exception) {
                    int status = download.getHttpStatusCode();
                    // Success needs both a completed download and a 2xx status. A 404 with success
                    // true still goes to onFailedDownload with status 404.
                    if (success && status / 100 == 2) {
                        listener.onSucceedDownloadToPath(NetworkFileDownload.this, path, status);
                    } else {
                        listener.onFailedDownload(NetworkFileDownload.this, status, exception);
                    }
                }
            });
            mNetworking.queueDownload(mDownload, mPrioritized);
        }

        @Override
        public void cancel() {
            mDownload.cancel();
        }
    }
}
