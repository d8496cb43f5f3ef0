/*
 * Builds URLDownload objects that carry a fixed set of identifying request headers, and passes
 * queueing, prioritising, cancelling and concurrency limits through to one URLDownloadQueue
 * created in the constructor. The factory methods only create and configure a download and do not
 * queue it, so callers hand the result to one of the queue methods afterwards. The class also acts
 * as its own UrlDownloadFactory, so downloads made through that factory get the same headers.
 */
package fi.selbenix.common.networking;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import fi.selbenix.common.UserAgent;
import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.interfaces.UrlDownloadFactory;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.urldownload.URLDownloadQueue;

import java.io.File;
import java.net.URL;

public class AppdataNetworkingImpl implements AppdataNetworking {
    private static final String HEADER_USER_AGENT = "User-Agent";
    private static final String HEADER_SDK_VERSION = "Richie-SDK-Version";
    private static final String HEADER_SDK_PLATFORM = "Richie-SDK-Platform";
    private static final String HEADER_SDK_PLATFORM_VERSION = "Richie-SDK-Platform-Version";
    private static final String HEADER_SDK_DEBUG = "Richie-SDK-Debug";

    private final IUrlDownloadQueue mDownloadQueue;
    /**
     * Kept only to compute the User-Agent header value for each new download.
     */
    private Application mApplication;

    public AppdataNetworkingImpl(Context context) {
        // Every download queued through this object shares this single queue, so
        // cancelAllDownloads and setMaxConcurrentDownloads affect all of them together.
        mDownloadQueue = new URLDownloadQueue("fi.selbenix.appdata.queue", context);
        // The cast requires getApplicationContext to return an Application; any other context type
        // throws ClassCastException here, at construction.
        mApplication = (Application) context.getApplicationContext();
    }

    /**
     * Sets four headers on the download, and each value is read again for every download rather
     * than cached.
     */
    private void configureURLDownload(URLDownload download) {
        download.setRequestHeader(HEADER_USER_AGENT, getUserAgent());
        download.setRequestHeader(HEADER_SDK_VERSION, getSdkVersion());
        download.setRequestHeader(HEADER_SDK_PLATFORM, getSdkPlatform());
        download.setRequestHeader(HEADER_SDK_PLATFORM_VERSION, getSdkPlatformVersion());
    }

    private static String getSdkPlatform() {
        return "android";
    }

    private static String getSdkPlatformVersion() {
        // The user-visible release string of the running Android OS, for example "14".
        return Build.VERSION.RELEASE;
    }

    private static String getSdkVersion() {
        // The fixed integer is turned into its decimal string, so the header value is "202406018".
        return Integer.toString(202406018);
    }

    private String getUserAgent() {
        return UserAgent.INSTANCE.getUserAgent(mApplication);
    }

    @Override
    public void cancelAllDownloads() {
        mDownloadQueue.cancelAllDownloads();
    }

    @Override
    public URLDownload downloadToFile(URL url, File file) {
        URLDownload download = new URLDownload(url, file);
        configureURLDownload(download);
        return download;
    }

    @Override
    public URLDownload downloadToMemory(URL url) {
        URLDownload download = new URLDownload(url);
        configureURLDownload(download);
        return download;
    }

    @Override
    public UrlDownloadFactory getUrlDownloadFactory() {
        // Returning this works because this class is itself a UrlDownloadFactory, so downloads
        // from the factory pass through configureURLDownload.
        return this;
    }

    @Override
    public void prioritizeDownloadWithCancellationOfPreviousInstances(URLDownload download) {
        mDownloadQueue.prioritizeDownloadWithCancellationOfPreviousInstances(download);
    }

    @Override
    public void queueDownload(URLDownload download, boolean isHighPriority) {
        mDownloadQueue.queueDownload(download, isHighPriority);
    }

    @Override
    public void queueDownload(URLDownload download) {
        // No priority is chosen here; the queue's own single-argument overload decides the
        // default.
        mDownloadQueue.queueDownload(download);
    }

    @Override
    public void setMaxConcurrentDownloads(int maxConcurrentDownloads) {
        mDownloadQueue.setMaxConcurrentDownloads(maxConcurrentDownloads);
    }
}
