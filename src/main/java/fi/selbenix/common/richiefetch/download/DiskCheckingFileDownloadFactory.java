package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.common.richiefetch.manifest.ManifestRegistry;

import java.util.concurrent.Executor;

/**
 * Makes downloads that first look for the same content in the folders of the registered
 * manifests and copy it from there; only content found nowhere is downloaded.
 */
public class DiskCheckingFileDownloadFactory implements IManifestFileDownloadFactory {
    private final IManifestFileDownloadFactory mDownloadFactory;
    private final ManifestRegistry mRegistry;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;

    public DiskCheckingFileDownloadFactory(IManifestFileDownloadFactory downloadFactory, ManifestRegistry registry, Executor fileSystemExecutor, RunnableQueue callbackQueue) {
        mDownloadFactory = downloadFactory;
        mRegistry = registry;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    @Override
    public IFileDownload getFileDownload(String url, String hashId, long fileSize, String localFilePath, boolean prioritized) {
        // Local paths are looked up when the download is made, not when it starts; the network
        // download is built now but only runs if no local copy is found.
        return new DiskCheckingManifestDownload(
                mRegistry.pathsForHashId(hashId),
                localFilePath,
                mDownloadFactory.getFileDownload(url, hashId, fileSize, localFilePath, prioritized),
                mFileSystemExecutor,
                mCallbackQueue);
    }
}
