package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * This class is used to check whether the file exists on disk and if not acts as an {@link IFileDownload} cloak.
 * If the file must be copied to the destination, {@link DiskCheckingManifestDownload} will notify the callbacks
 * as if a remote download completed.
 */
public class DiskCheckingManifestDownload implements IFileDownload {

    private boolean mIsCancelled = false;
    private final List<String> mPotentialPaths;
    private final String mDestinationPath;
    private final IFileDownload mFallbackDownload;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;

    /**
     * @param potentialPaths   Paths where target resource might exist, e.g. in a bundle.
     * @param destinationPath  Filesystem path for destination resource, resources are copied here.
     *                         Callbacks will receive this value upon successful completion.
     * @param fallbackDownload Real download instance, used to acquire resource if copying from one of the potential paths fails.
     */
    public DiskCheckingManifestDownload(List<String> potentialPaths, String destinationPath, IFileDownload fallbackDownload, Executor fileSystemExecutor, RunnableQueue callbackQueue) {
        mPotentialPaths = potentialPaths;
        mDestinationPath = destinationPath;
        mFallbackDownload = fallbackDownload;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    /**
     * @return Whether the resource was found in one of the potential paths
     * and copied successfully to {@link #mDestinationPath}
     */
    private boolean findAndCopyFile() {
        // Paths are tried in list order and the first one that copies wins. An empty list, or no
        // copyable file, returns false so the fallback download runs.
        for (String potentialPath : mPotentialPaths) {

            // Checked before each path, so a cancel stops further copies but not one already in
            // progress.
            if (mIsCancelled) {
                return false;
            }

            final File inputFile = new File(potentialPath);
            // A directory at a candidate path is skipped rather than copied; the loop moves on to
            // the next candidate.
            if (inputFile.exists() && !inputFile.isDirectory()) {
                final File destinationFile = new File(mDestinationPath);
                final boolean success = Helpers.copyFile(inputFile, destinationFile);

                // A failed copy does not abort the search; later candidates are still tried.
                if (success) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void cancel() {
        // Set from the caller's thread and read on the file system executor, so the flag is only
        // seen between candidate paths.
        mIsCancelled = true;
        mFallbackDownload.cancel();
    }

    @Override
    public void start(FileDownloadListener listener) {
        // Disk lookup and copying run on the file system executor, while every listener call is
        // posted to the callback queue.
        mFileSystemExecutor.execute(() -> {
            boolean manifestFound = findAndCopyFile();
            if (manifestFound) {
                // Notify success as if the remote download just completed. Destination path passed in has now data.
                mCallbackQueue.post(() -> listener.onSucceedDownloadToPath(DiskCheckingManifestDownload.this, mDestinationPath, 0));
            } else {
                // Fallback to remote download.
                mCallbackQueue.post(() -> mFallbackDownload.start(listener));
            }
        });
    }
}
