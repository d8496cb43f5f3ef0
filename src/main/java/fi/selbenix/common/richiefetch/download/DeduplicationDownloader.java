/*
 * When a requester starts, finds or creates the MultilistenerDownload for its hash id and adds the
 * requester to it. Only the first start for a hash id creates and starts a real download through
 * the wrapped factory, in a file named by the hash id. An entry is dropped when its last requester
 * cancels, or when the shared download reports success or failure, so a later request starts anew.
 */
package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Downloads each file content (by its hash id) only once at a time: requests for a content that is
 * already on its way join that download, and each gets its own copy at its destination.
 */
public class DeduplicationDownloader implements IManifestFileDownloadFactory, MultilistenerDownload.RichieFetchMultilistenerDownloadListener {
    private final IManifestFileDownloadFactory mDownloadFactory;
    private final String mDownloadedFilesDir;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;
    /**
     * One entry per hash id whose shared download is pending; every access synchronizes on this
     * map.
     */
    private final Map<String, MultilistenerDownload> mDownloads = new HashMap<>();

    /**
     * @param downloadFactory    makes the one real download of a content
     * @param downloadedFilesDir where those downloads store the content, named by hash id
     */
    public DeduplicationDownloader(IManifestFileDownloadFactory downloadFactory, String downloadedFilesDir, Executor fileSystemExecutor, RunnableQueue callbackQueue) {
        mDownloadFactory = downloadFactory;
        mDownloadedFilesDir = downloadedFilesDir;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    @Override
    public IFileDownload getFileDownload(String url, String hashId, long fileSize, String localFilePath, boolean prioritized) {
        return new DeduplicatedFileDownload(this, url, hashId, fileSize, localFilePath, prioritized);
    }

    void start(DeduplicatedFileDownload listenerDownload, String url, String hashId, long fileSize, boolean prioritized) {
        MultilistenerDownload multilistenerDownload;
        synchronized (mDownloads) {
            multilistenerDownload = mDownloads.get(hashId);
            if (multilistenerDownload == null) {
                multilistenerDownload = new MultilistenerDownload(mFileSystemExecutor, mCallbackQueue);
                multilistenerDownload.hashId = hashId;
                // The url, size and priority come from the first requester. The path is the
                // hash-id file, not any requester's path.
                multilistenerDownload.download = mDownloadFactory.getFileDownload(url, hashId, fileSize,
                        new File(mDownloadedFilesDir, hashId).getAbsolutePath(), prioritized);
                multilistenerDownload.setListener(this);
                mDownloads.put(hashId, multilistenerDownload);
            }
            multilistenerDownload.addListenerDownload(listenerDownload);
            // Checking and setting isStarted under the lock means only one caller starts the real
            // download. Later callers only register.
            if (multilistenerDownload.isStarted) return;
            multilistenerDownload.isStarted = true;
        }
        // Runs after the lock is released, so starts and cancels for other hash ids are not held
        // up by it.
        multilistenerDownload.download.start(multilistenerDownload);
    }

    /** The shared download stops only when its last requester cancels. */
    void cancel(DeduplicatedFileDownload listenerDownload, String hashId) {
        MultilistenerDownload multilistenerDownload;
        synchronized (mDownloads) {
            multilistenerDownload = mDownloads.get(hashId);
            if (multilistenerDownload == null) return;
            multilistenerDownload.removeListenerDownload(listenerDownload);
            if (multilistenerDownload.numListeners() > 0) return;
            mDownloads.remove(hashId);
        }
        // Example with two requesters: the first cancel leaves one listener and returns. The
        // second leaves none, so the entry is removed and the real download is canceled.
        multilistenerDownload.download.cancel();
    }

    @Override
    public void onFailedDownload(MultilistenerDownload multilistenerDownload, Exception exception) {
        forget(multilistenerDownload);
    }

    @Override
    public void onSucceedDownloadToPath(MultilistenerDownload multilistenerDownload, String filePath) {
        forget(multilistenerDownload);
    }

    private void forget(MultilistenerDownload multilistenerDownload) {
        synchronized (mDownloads) {
            // Removes the entry only if it is still this same object, so a finished download
            // cannot drop a newer one started later for the same hash id.
            if (mDownloads.get(multilistenerDownload.hashId) == multilistenerDownload) {
                mDownloads.remove(multilistenerDownload.hashId);
            }
        }
    }
}
