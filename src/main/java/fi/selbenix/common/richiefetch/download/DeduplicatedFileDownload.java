/*
 * Keeps one requester's parameters and listener, and passes start and cancel on to the owning
 * DeduplicationDownloader. The owner groups requesters by hash id.
 */
package fi.selbenix.common.richiefetch.download;

/**
 * One requester's share of a download that DeduplicationDownloader runs once per file content.
 */
class DeduplicatedFileDownload implements IFileDownload {
    private final DeduplicationDownloader mOwner;
    private final String mUrl;
    private final String mHashId;
    private final long mFileSize;
    private final String mDestinationPath;
    private final boolean mPrioritized;
    /**
     * Volatile, so a cancel made on one thread is seen by threads that later call isCancelled.
     */
    private volatile boolean mCancelled;
    /**
     * Set by start before the owner is asked to start, so it is already in place when the shared
     * download reports.
     */
    FileDownloadListener mListener;

    DeduplicatedFileDownload(DeduplicationDownloader owner, String url, String hashId, long fileSize, String destinationPath, boolean prioritized) {
        mOwner = owner;
        mUrl = url;
        mHashId = hashId;
        mFileSize = fileSize;
        mDestinationPath = destinationPath;
        mPrioritized = prioritized;
    }

    String destinationPath() {
        return mDestinationPath;
    }

    boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public void start(FileDownloadListener listener) {
        mListener = listener;
        mOwner.start(this, mUrl, mHashId, mFileSize, mPrioritized);
    }

    @Override
    public void cancel() {
        // The flag is set first, so isCancelled is already true while the owner removes this
        // requester.
        mCancelled = true;
        mOwner.cancel(this, mHashId);
    }
}
