/*
 * Starts the manifest provider with callbacks that lead to onManifestComplete. A usable manifest
 * goes to the files download factory with this object as listener, and the files download's
 * reports are forwarded to the delegate. Cancel, a failed manifest, and files success or failure
 * all end in complete, which tells the completion delegate at most once.
 */
package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.richiefetch.manifest.Manifest;
import fi.selbenix.common.richiefetch.manifest.ManifestFile;

/**
 * A manifest download: first the manifest from its provider, then all its files. The delegate
 * hears the outcome once; the completion delegate is told when the download is over either way.
 */
public class Download implements FilesDownload.FilesDownloadListener {

    public interface DownloadDelegate {
        void onDownloadProgress(Download download, long totalBytesSoFar, long totalBytesToDownload);

        void onFileDownloadedToRelativePath(Download download, String fileRelativePath);

        void onDownloadSuccess(Download download);

        void onDownloadFail(Download download, Exception exception);
    }

    public interface CompletionDelegate {
        void onCompletion();
    }

    private final ManifestProvider mManifestProvider;
    private final IFilesDownloadFactory mFilesDownloadFactory;
    private final CompletionDelegate mCompletionDelegate;
    private DownloadDelegate mDelegate;
    private FilesDownload mFilesDownload;
    private boolean mCancelled;
    private boolean mCompleted;

    public Download(ManifestProvider manifestProvider, IFilesDownloadFactory filesDownloadFactory, CompletionDelegate completionDelegate) {
        mManifestProvider = manifestProvider;
        mFilesDownloadFactory = filesDownloadFactory;
        mCompletionDelegate = completionDelegate;
    }

    public void start(DownloadDelegate delegate) {
        mDelegate = delegate;
        // Set before the provider starts, so it is in place for any manifest callback.
        mManifestProvider.start(new DownloadSessionCallbacks(this));
    }

    /** Stops the download; the delegate hears nothing more. */
    public synchronized void cancel() {
        mCancelled = true;
        mManifestProvider.cancel();
        if (mFilesDownload != null) {
            mFilesDownload.cancel();
        }
        complete();
    }

    synchronized void onManifestComplete(Manifest manifest, boolean success) {
        if (mCancelled) return;
        // A success reported without a manifest also counts as a failure.
        if (!success || manifest == null) {
            mDelegate.onDownloadFail(this, new Exception("Manifest download failed"));
            complete();
            return;
        }
        // Kept so that cancel can stop it. Both methods hold the same lock, so either cancel comes
        // first and this method returns early, or cancel comes after and finds the files download.
        mFilesDownload = mFilesDownloadFactory.startedDownloadForManifest(manifest, this);
    }

    @Override
    public void onProgress(FilesDownload filesDownload, long totalBytesSoFar, long totalBytesToDownload) {
        if (!mCancelled) mDelegate.onDownloadProgress(this, totalBytesSoFar, totalBytesToDownload);
    }

    @Override
    public void onFileDownloaded(FilesDownload filesDownload, ManifestFile file) {
        if (!mCancelled) mDelegate.onFileDownloadedToRelativePath(this, file.getRelativePath());
    }

    @Override
    public void onSuccess(FilesDownload filesDownload) {
        if (mCancelled) return;
        mDelegate.onDownloadSuccess(this);
        complete();
    }

    @Override
    public void onFail(FilesDownload filesDownload, Exception exception) {
        if (mCancelled) return;
        mDelegate.onDownloadFail(this, exception);
        complete();
    }

    /**
     * Guarded by mCompleted. For example, cancel after success calls complete twice, but the
     * completion delegate hears it once.
     */
    private synchronized void complete() {
        if (mCompleted) return;
        mCompleted = true;
        mCompletionDelegate.onCompletion();
    }
}
