/*
 * Takes an ad from request to disk. loadAd records the ad as LOADING and queues a download of its
 * zip; on completion the result goes to the file-system executor, where finishLoading unpacks it
 * and marks the ad EXISTS or FAILED. Every state change goes through AdStates, which also persists
 * it, and each step is announced through AdManager's post methods.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Loads ad packages: a zip archive is downloaded next to the ad's directory, unpacked into it and
 * deleted; the ad counts as loaded once its index.html is there. Progress goes to AdManager's
 * persistent listeners.
 */
class AdOperations {
    private final AdManager mAdManager;
    private final AdStates mAdStates;
    private final IUrlDownloadQueue mDownloadQueue;

    AdOperations(@NonNull AdManager adManager, @NonNull AdStates adStates, @NonNull IUrlDownloadQueue downloadQueue) {
        mAdManager = adManager;
        mAdStates = adStates;
        mDownloadQueue = downloadQueue;
    }

    /**
     * @param retention Seconds the loaded ad is kept; 0 keeps it until it is deleted.
     */
    void loadAd(@NonNull String containerId, @NonNull URL adUrl, long retention, @NonNull File containerDir) {
        // A second request for an ad that is still loading is dropped, so at most one download per
        // identifier and container runs; an ad in EXISTS or FAILED state is loaded again.
        if (isLoadingAd(containerId, containerDir)) {
            return;
        }
        // Retention is in seconds and the expiration in epoch milliseconds; for example, retention
        // 3600 at now = 1,000,000 ms gives 1,000,000 + 3,600,000 = 4,600,000. A retention of zero
        // or less gives 0, which means keep.
        long expirationTime = retention > 0 ? System.currentTimeMillis() + retention * 1000 : 0;
        Ad ad = new Ad(containerId, containerDir, mAdManager, Ad.State.LOADING, expirationTime);
        // Storing the LOADING ad first lets isLoadingAd see it at once; AdStates writes only
        // EXISTS ads to disk, so after a restart an unfinished load is not known.
        mAdStates.putAd(ad);
        mAdManager.postOnLoadStarted(containerId, containerDir);

        if (!containerDir.exists() && !containerDir.mkdirs()) {
            Log.warn("Could not create " + containerDir);
        }
        // The archive sits beside the ad directory, not inside it, so clearing the directory
        // before unpacking leaves the archive in place.
        File packageFile = new File(containerDir, containerId + ".zip");
        URLDownload download = mDownloadQueue.getUrlDownloadFactory().downloadToFile(adUrl, packageFile);
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onStart(@NonNull URLDownload download) {
                mAdManager.postOnDownloadStarted(containerId, containerDir);
            }

            @Override
            public void onDownloadProgress(@NonNull URLDownload download) {
                mAdManager.postOnDownloadProgress(containerId, containerDir,
                        download.getReceivedTotalLength(), download.getExpectedTotalContentLength());
            }

            @Override
            public void onCompletion(@NonNull URLDownload download, boolean success, @Nullable Exception exception) {
                // Any non-2xx status counts as failure even when the transfer itself succeeded.
                // Unpacking is handed to the file-system executor, so the disk work does not run
                // inside the download listener.
                boolean ok = success && download.getHttpStatusCode() >= 200 && download.getHttpStatusCode() < 300;
                ExecutorPool.INSTANCE.getFsExecutor().execute(() -> finishLoading(ad, packageFile, ok));
            }
        });
        mDownloadQueue.queueDownload(download);
    }

    private void finishLoading(Ad ad, File packageFile, boolean downloaded) {
        boolean loaded = false;
        if (downloaded) {
            mAdManager.postOnLocalCopyStarted(ad.getIdentifier(), ad.getContainerDir());
            // Removes leftovers of an earlier copy, so the result holds only this package's files.
            Helpers.deleteDirectory(ad.getDir());
            // Needs both a complete unpack and an index.html at the top of the ad directory; an
            // archive that nests its files in a subfolder fails.
            loaded = unzip(packageFile, ad.getDir()) && ad.getLocalIndex().exists();
        }
        packageFile.delete();
        if (loaded) {
            ad.setState(Ad.State.EXISTS);
            // The ad is put again so that the state file is rewritten now that it is EXISTS; it is
            // the same object that was stored as LOADING.
            mAdStates.putAd(ad);
            mAdManager.postOnLoaded(ad.getIdentifier(), ad.getContainerDir());
        } else {
            Log.warn("Loading failed: " + ad);
            ad.setState(Ad.State.FAILED);
            // Removing the entry also lets a later loadAd try again.
            mAdStates.removeAd(ad.getIdentifier(), ad.getContainerDir());
            Helpers.deleteDirectory(ad.getDir());
            mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
        }
    }

    private static boolean unzip(File zipFile, File targetDir) {
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            // The trailing separator stops a sibling such as a10 from passing the prefix test for
            // a1.
            String targetPath = targetDir.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(targetDir, entry.getName());
                // An entry whose resolved path leaves the target directory, such as ../x, ends the
                // whole unpack with failure; files written before it stay until finishLoading
                // deletes the directory.
                if (!file.getCanonicalPath().startsWith(targetPath)) {
                    Log.error("Bad entry in ad package: " + entry.getName());
                    return false;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        IOUtils.copy(zip, out);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            Log.error(e);
            return false;
        }
    }

    boolean isLoadingAd(@NonNull String containerId, @NonNull File containerDir) {
        Ad ad = mAdStates.getAd(containerId, containerDir);
        return ad != null && ad.getState() == Ad.State.LOADING;
    }

    @Nullable
    Ad getAd(@NonNull String containerId, @NonNull File containerDir) {
        return mAdStates.getAd(containerId, containerDir);
    }

    void deleteAd(@NonNull String containerId, @NonNull File containerDir) {
        mAdStates.removeAd(containerId, containerDir);
        Helpers.deleteDirectory(new File(containerDir, containerId));
    }

    void deleteContainer(@NonNull File containerDir) {
        mAdStates.removeContainer(containerDir);
        Helpers.deleteDirectory(containerDir);
    }
}
