/*
 * Makes a download for every file through the factory, then starts them all with this object as
 * listener. Received bytes are kept per download and summed for progress. Once finish or cancel
 * sets mFinished, later reports are ignored, so the listener hears success or failure once.
 */
package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.richiefetch.manifest.ManifestFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads every file of a manifest at once and reports the whole as one: progress as the sum over
 * the files, success when all are done, failure at the first file that fails (the others are then
 * canceled).
 */
public class FilesDownload implements FileDownloadListener {

    public interface FileDownloadFactory {
        IFileDownload downloadForFile(ManifestFile file);
    }

    public interface FilesDownloadListener {
        void onProgress(FilesDownload filesDownload, long totalBytesSoFar, long totalBytesToDownload);

        void onFileDownloaded(FilesDownload filesDownload, ManifestFile file);

        void onSuccess(FilesDownload filesDownload);

        void onFail(FilesDownload filesDownload, Exception exception);
    }

    private final List<ManifestFile> mFiles;
    private final FileDownloadFactory mFactory;
    private final Map<IFileDownload, ManifestFile> mRunning = new HashMap<>();
    private final Map<IFileDownload, Long> mReceivedBytes = new HashMap<>();
    private FilesDownloadListener mListener;
    private long mTotalBytes;
    private boolean mFinished;

    public FilesDownload(List<ManifestFile> files, FileDownloadFactory factory) {
        mFiles = files;
        mFactory = factory;
    }

    public synchronized void start(FilesDownloadListener listener) {
        mListener = listener;
        for (ManifestFile file : mFiles) {
            // Negative sizes count as zero: for sizes 100, -1 and 50, the total is 150.
            mTotalBytes += Math.max(file.getSize(), 0);
        }
        // A manifest with no files succeeds at once, without any download.
        if (mFiles.isEmpty()) {
            finish(null);
            return;
        }
        List<IFileDownload> downloads = new ArrayList<>();
        try {
            for (ManifestFile file : mFiles) {
                IFileDownload download = mFactory.downloadForFile(file);
                mRunning.put(download, file);
                downloads.add(download);
            }
        } catch (IllegalArgumentException e) {
            cancel();
            finish(e);
            return;
        }
        // Starting only after all downloads exist means an early failure report finds every
        // download in mRunning, so its cancel reaches them all.
        for (IFileDownload download : downloads) {
            download.start(this);
        }
    }

    public synchronized void cancel() {
        mFinished = true;
        // Iterates over a copy of the keys. mFinished is already set, so reports from the canceled
        // downloads are ignored.
        for (IFileDownload download : new ArrayList<>(mRunning.keySet())) {
            download.cancel();
        }
        mRunning.clear();
    }

    @Override
    public void onStart(IFileDownload fileDownload) {
    }

    @Override
    public synchronized void onDownloadProgress(IFileDownload fileDownload, long receivedBytes, long totalBytes) {
        // Reports from downloads no longer running are dropped, so late progress cannot overwrite
        // the full size recorded at success.
        if (mFinished || !mRunning.containsKey(fileDownload)) return;
        mReceivedBytes.put(fileDownload, receivedBytes);
        mListener.onProgress(this, receivedSum(), mTotalBytes);
    }

    @Override
    public synchronized void onFailedDownload(IFileDownload fileDownload, int httpStatusCode, Exception exception) {
        // Only the first failure counts. When no exception is given, the HTTP status goes into the
        // message.
        if (mFinished || mRunning.remove(fileDownload) == null) return;
        cancel();
        finish(exception != null ? exception : new Exception("File download failed with HTTP status " + httpStatusCode));
    }

    @Override
    public synchronized void onSucceedDownloadToPath(IFileDownload fileDownload, String path, int httpStatusCode) {
        if (mFinished) return;
        ManifestFile file = mRunning.remove(fileDownload);
        if (file == null) return;
        // The manifest size replaces the last progress value, so with files of 100 and 50 bytes
        // the progress after both succeed is 150 of 150.
        mReceivedBytes.put(fileDownload, Math.max(file.getSize(), 0));
        mListener.onProgress(this, receivedSum(), mTotalBytes);
        mListener.onFileDownloaded(this, file);
        if (mRunning.isEmpty()) {
            finish(null);
        }
    }

    private long receivedSum() {
        long sum = 0;
        for (long bytes : mReceivedBytes.values()) sum += bytes;
        return sum;
    }

    private void finish(Exception exception) {
        mFinished = true;
        if (exception == null) {
            mListener.onSuccess(this);
        } else {
            mListener.onFail(this, exception);
        }
    }
}
