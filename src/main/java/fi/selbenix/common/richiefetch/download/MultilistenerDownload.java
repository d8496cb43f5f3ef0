/*
 * Fans the callbacks of one underlying download out to a list of DeduplicatedFileDownload entries
 * that share the same file. Progress, start and failure are forwarded on the calling thread to
 * each entry that is not cancelled and has a listener. Success is handled on the filesystem
 * executor: the downloaded file is copied to each entry's destination, each entry's result is
 * posted to the callback queue, and then the shared file is deleted. A weakly held owner listener
 * hears about failure or success before the entries do. After a failure or a success the entry
 * list is cleared.
 */
package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Handles distribution of download notifications and result files to many downloads belonging to the same file.
 * This operates as a listener for the original unique download operation, and on successful download copies
 * its downloaded file for all the deduplicated listeners.
 */
class MultilistenerDownload implements FileDownloadListener {

    /**
     * Callback for the owner of this object. It is told the overall outcome before the per-entry
     * listeners; the failure variant does not receive the HTTP status code.
     */
    public interface RichieFetchMultilistenerDownloadListener {
        /**
         * @param multilistenerDownload the download reporting the failure
         * @param exception exception causing the failure
         */
        void onFailedDownload(MultilistenerDownload multilistenerDownload, Exception exception);

        /**
         * @param multilistenerDownload the download reporting the success
         * @param filePath path of the downloaded file
         */
        void onSucceedDownloadToPath(MultilistenerDownload multilistenerDownload, String filePath);
    }

    /**
     * Entries served by this download. Add and remove lock on this list itself, while every loop
     * runs over a snapshot from listeners().
     */
    private final List<DeduplicatedFileDownload> mListenerDownloads = new ArrayList<>();
    boolean isStarted;
    IFileDownload download;
    String hashId;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;
    /**
     * Held weakly so this object does not keep its owner alive; once the owner is collected, it
     * simply gets no callbacks.
     */
    private WeakReference<RichieFetchMultilistenerDownloadListener> mListener;

    public MultilistenerDownload(Executor fileSystemExecutor, RunnableQueue callbackQueue) {
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    @SuppressWarnings("WeakerAccess")
    public void addListenerDownload(DeduplicatedFileDownload listenerDownload) {
        synchronized (mListenerDownloads) {
            mListenerDownloads.add(listenerDownload);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public int numListeners() {
        return mListenerDownloads.size();
    }

    @Override
    @SuppressWarnings({"PointlessBooleanExpression", "ConstantConditions"})
    public void onDownloadProgress(IFileDownload request, long receivedBytes, long totalBytes) {
        // Runs over a snapshot, so an entry that a callback adds or removes does not disturb the
        // loop.
        for(DeduplicatedFileDownload download: listeners()) {
            if(!download.isCancelled() && download.mListener != null) {
                download.mListener.onDownloadProgress(download, receivedBytes, totalBytes);
            }
        }
    }

    @Override
    public void onFailedDownload(IFileDownload request, int httpStatusCode, Exception exception) {
        if(mListener != null && mListener.get() != null) { mListener.get().onFailedDownload(this, exception); }
        for(DeduplicatedFileDownload download: listeners()) {
            if(!download.isCancelled() && download.mListener != null) {
                download.mListener.onFailedDownload(download, httpStatusCode, exception);
            }
        }
        // Cleared after the loop, so entries added later are the only ones that any further
        // callback from this download would reach.
        mListenerDownloads.clear();
    }

    @Override
    public void onStart(IFileDownload request) {
        for(DeduplicatedFileDownload download: listeners()) {
            if(!download.isCancelled() && download.mListener != null) {
                download.mListener.onStart(download);
            }
        }
    }

    @Override
    public void onSucceedDownloadToPath(final IFileDownload request, final String filePath, final int statusCode) {
        if(mListener != null && mListener.get() != null) { mListener.get().onSucceedDownloadToPath(this, filePath); }
        // The copies are disk work, so they run on the filesystem executor. The owner above has
        // already been told of success before any copy finishes.
        mFileSystemExecutor.execute(() -> {
            for (final DeduplicatedFileDownload listenerDownload : listeners()) {
                // A cancelled listener is skipped; the remaining listeners are still served.
                if(listenerDownload.isCancelled()) { continue; }
                File listenerDestination = new File(listenerDownload.destinationPath());
                // The result of mkdirs is ignored; the existence check on the next line decides,
                // so a directory made by another entry or thread still counts.
                listenerDestination.getParentFile().mkdirs();
                boolean copyWasSuccess = listenerDestination.getParentFile().exists();
                // An existing destination file is kept and counted as a success without copying.
                // For example, if two entries share a destination, the first copies the file and
                // the second finds it and succeeds.
                if(copyWasSuccess && !listenerDestination.exists()) {
                    copyWasSuccess = Helpers.copyFile(new File(filePath), listenerDestination);
                }
                // Listeners that are cancelled during the copy or have no listener keep their copy,
                // but get no callback.
                if(listenerDownload.isCancelled() || listenerDownload.mListener == null) { continue; }
                final boolean finalCopyWasSuccess = copyWasSuccess;
                // The callback is posted to the queue while copying goes on for the next entry.
                mCallbackQueue.post(() -> {
                    if(finalCopyWasSuccess) {
                        listenerDownload.mListener.onSucceedDownloadToPath(listenerDownload, listenerDownload.destinationPath(), statusCode);
                    } else {
                        listenerDownload.mListener.onFailedDownload(listenerDownload, statusCode, null);
                    }
                });
            }
            // Runs after every entry in the snapshot is handled; an entry added after the snapshot
            // was taken is removed here without a callback.
            mListenerDownloads.clear();

            // The shared file is deleted only after all copies are done. A failed delete is only
            // logged and does not change the callbacks already posted.
            if(!new File(filePath).delete()) {
                Log.error("Couldn't remove downloaded file: " + filePath);
            }

        });
    }

    @SuppressWarnings("WeakerAccess")
    public void removeListenerDownload(DeduplicatedFileDownload listenerDownload) {
        synchronized (mListenerDownloads) {
            mListenerDownloads.remove(listenerDownload);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void setListener(RichieFetchMultilistenerDownloadListener listener) {
        mListener = new WeakReference<>(listener);
    }

    /**
     * Returns a fresh list, so callers can iterate while the live list changes.
     */
    private List<DeduplicatedFileDownload> listeners() {
        return new ArrayList<>(mListenerDownloads);
    }
}
