package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * Manages the download of a single mediafile.
 *
 * It ensures downloads are executed in the background, they will check if the file is already downloaded or
 * being downloading and notify listeners appropriately, finally storing the downloaded file to the requested location.
 */
public class ManifestFileDownload implements IFileDownload, FileDownloadListener {
    private final DownloadFactory mDownloadFactory;
    private IFileDownload mFileDownload;
    private final String mDownloadPath;
    private final String mDestinationPath;
    private final long mDownloadSize;
    private final Executor mFilesystemExecutor;
    private final RunnableQueue mCallbackQueue;
    private FileDownloadListener mListener;
    private boolean mCancelled = false;

    /**
     * DownloadFactory is a factory interface that should be implemented by clients of this class to provide
     * the downloader used once a download can start.
     */
    public interface DownloadFactory {
        /**
         * @return IFileDownload implementation ready to begin downloading data.
         */
        IFileDownload getDownload();
    }

    /**
     * Sole constructor for ManifestFileDownload.
     * @param destinationPath Path to store downloaded file
     * @param downloadPath Path holding downloaded but unprocessed file. Will be deleted during the process.
     * @param downloadSize The size to download; -1 for whole file.
     * @param downloadFactory Causes DownloadFactory to be invoked once a download can start.
     * @param filesystemExecutor Executor all preparing filesystem operations to determine if a download is needed have run on.
     * @param callbackQueue Causes all listener callbacks to call in this queue.
     */
    public ManifestFileDownload(String destinationPath, String downloadPath, long downloadSize, DownloadFactory downloadFactory, Executor filesystemExecutor, RunnableQueue callbackQueue) {
        mDestinationPath = destinationPath;
        mDownloadPath = downloadPath;
        mDownloadSize = downloadSize;
        mDownloadFactory = downloadFactory;
        mFilesystemExecutor = filesystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    /**
     * Listener callbacks are always posted to the callback queue, so listeners never run on the
     * filesystem executor or the downloader's thread.
     */
    private void failed(final int statusCode, final Exception exception) {
        if (mListener != null) {
            mCallbackQueue.post(() -> mListener.onFailedDownload(ManifestFileDownload.this, statusCode, exception));
        }
    }

    private void fileDownloaded(final String path) {
        mFilesystemExecutor.execute(() -> {
            File downloadFile = new File(path);
            // A -1 size skips the length check, so any length is accepted when the expected size
            // is unknown.
            if (downloadFile.length() != mDownloadSize && mDownloadSize != -1) {
                failed(-1, null);
                return;
            }

            File destinationFile = new File(mDestinationPath);
            // The parent directory is created on demand; if it neither exists nor can be made, the
            // rename below cannot succeed, so this fails early.
            if (!destinationFile.getParentFile().exists() &&
                    !destinationFile.getParentFile().mkdirs()) {
                failed(-1, null);
                return;
            }

            //If we cannot move (rename) the file from the download path to
            //the actual download directory, we cannot guarantee that there's
            //a complete file at the download path, which could cause reuse of a partial
            //download file. As such, we have to fail instead.
            if (!downloadFile.renameTo(destinationFile)) {
                failed(-1, null);
                return;
            }

            // Success is reported with the destination path, not the download path, because the
            // file no longer exists at the download path after the rename.
            successfulFileDownload(mDestinationPath);
        });
    }

    private void notifyReceivedBytes(final long receivedBytes, final long totalBytes) {
        if (mListener != null) {
            mCallbackQueue.post(() -> mListener.onDownloadProgress(
                    ManifestFileDownload.this, receivedBytes, totalBytes));
        }
    }

    // If downloaded version doesn't match the expected size, delete and redownload
    // Last step - move to final path
    private void preflightCheck()
    {
        // All existence and size checks run on the filesystem executor, so start() does not block
        // on disk access.
        mFilesystemExecutor.execute(() -> {
            File destinationFile = new File(mDestinationPath);

            if (destinationFile.exists()) {
                // A destination file with the wrong size is deleted and fetched again; with size
                // -1 any existing destination file counts as complete.
                if (mDownloadSize != -1 && destinationFile.length() != mDownloadSize) {
                    //destination file is incorrect size, re-download
                    destinationFile.delete();
                    startActualDownload();
                } else {
                    //Notify that all the expected bytes are present.
                    if (mDownloadSize > 0) {
                        notifyReceivedBytes(mDownloadSize, mDownloadSize);
                    }
                    successfulFileDownload(mDestinationPath);
                }
                return;
            }

            File downloadFile = new File(mDownloadPath);
            // A leftover file at the download path is reused if its size matches, or always when
            // the size is -1; otherwise it must be deleted before a new download, and if deletion
            // fails the whole download fails.
            if (downloadFile.exists()) {
                long fileSize = downloadFile.length();
                if (mDownloadSize == -1) {
                    //-1 means the expected size is unknown.
                    //Process without checking the size.
                    fileDownloaded(mDownloadPath);
                } else if (fileSize == mDownloadSize) {
                    //Notify we have downloaded all the expected downloaded bytes
                    notifyReceivedBytes(mDownloadSize, mDownloadSize);
                    fileDownloaded(mDownloadPath);
                } else if (downloadFile.delete()) {
                    startActualDownload();
                } else {
                    failed(-1, null);
                }
                return;
            }

            startActualDownload();
        });
    }

    private void startActualDownload() {
        // The factory and the downloader's start run on the callback queue rather than on the
        // filesystem executor.
        mCallbackQueue.post(() -> {
            if (mCancelled) {
                return;
            }
            mFileDownload = mDownloadFactory.getDownload();
            mFileDownload.start(ManifestFileDownload.this);
        });
    }

    private void successfulFileDownload(final String filePath) {
        if (mListener != null) {
            mCallbackQueue.post(() -> mListener.onSucceedDownloadToPath(
                    ManifestFileDownload.this, filePath, -1));
        }
    }

    @Override
    public void cancel() {
        // The flag stops a later start() and any downloader not yet created; once a downloader
        // exists, cancel is forwarded to it.
        mCancelled = true;
        if (mFileDownload == null) {
            return;
        }
        mFileDownload.cancel();
    }

    @Override
    public void onDownloadProgress(IFileDownload request, long receivedBytes, long totalBytes) {
        onDownloadProgress(receivedBytes, totalBytes);
    }

    private void onDownloadProgress(final long receivedBytes, final long totalBytes) {
        if (mListener != null) {
            mCallbackQueue.post(() -> mListener.onDownloadProgress(ManifestFileDownload.this, receivedBytes, totalBytes));
        }
    }

    @Override
    public void onStart(IFileDownload request) {
        onStart();
    }

    private void onStart() {
        if (mListener != null) {
            mCallbackQueue.post(() -> mListener.onStart(ManifestFileDownload.this));
        }
    }

    @Override
    public void onFailedDownload(IFileDownload request, int httpStatusCode, Exception exception) {
        failed(httpStatusCode, exception);
    }

    @Override
    public void onSucceedDownloadToPath(IFileDownload request, String filePath, int statusCode) {
        // The downloader's path is processed in place of mDownloadPath, so the size check and
        // rename apply to whatever path it reports.
        fileDownloaded(filePath);
    }

    @Override
    public void start(FileDownloadListener listener) {
        // A download cancelled before start never runs its preflight or notifies any listener.
        if (mCancelled) {
            return;
        }
        mListener = listener;
        preflightCheck();
    }
}
