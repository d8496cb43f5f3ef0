package fi.selbenix.common.richiefetch;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.async.RunnableHandlerQueue;
import fi.selbenix.common.files.AtomicFileDataStore;
import fi.selbenix.common.files.RelativePathFactory;
import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.common.richiefetch.download.DeduplicationDownloader;
import fi.selbenix.common.richiefetch.download.DiskCheckingFileDownloadFactory;
import fi.selbenix.common.richiefetch.download.Download;
import fi.selbenix.common.richiefetch.download.DownloadSession;
import fi.selbenix.common.richiefetch.download.FileDownloadFactory;
import fi.selbenix.common.richiefetch.download.IFileDownload;
import fi.selbenix.common.richiefetch.download.IFileDownloadFactory;
import fi.selbenix.common.richiefetch.download.IManifestFileDownloadFactory;
import fi.selbenix.common.richiefetch.download.ManifestDelegateProvider;
import fi.selbenix.common.richiefetch.download.ManifestDownload;
import fi.selbenix.common.richiefetch.download.ManifestFileDownload;
import fi.selbenix.common.richiefetch.download.ManifestProvider;
import fi.selbenix.common.richiefetch.manifest.Manifest;
import fi.selbenix.common.richiefetch.manifest.ManifestRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * Downloads manifests and the files they list under mBaseDir. It keeps a registry in
 * Registry.store, stores finished files in DownloadedFiles and resumable pieces in
 * PartiallyDownloadedFiles, and clears the temp and partial folders ten minutes after the last
 * active download ends.
 */
public class Fetch {

    private final File mBaseDir;
    private final File mTempDir;
    private final AppdataNetworking mAppdataNetworking;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;
    private final RunnableQueue mBackgroundQueue;
    private final RunnableQueue mCleanUpQueue;
    /**
     * Holds one token per active download. It is read and changed without locking, so completions
     * must arrive on a single thread.
     */
    private final List<UUID> mDownloadTokens = new ArrayList<>();

    private File mDownloadedFilesDir;
    private IFileDownloadFactory mFileDownloadFactory;
    private File mPartialDownloadDir;
    private IManifestFileDownloadFactory mManifestFileDownloadFactory;
    private ManifestRegistry mRegistry;


    /**
     * Constructor for the Fetch class.
     *
     * @param baseDir   the base directory with respect to which we will handle all path
     *                  resolution
     * @param tempDir   the temporary directory
     * @param appdataNetworking networking provider used for the downloads
     */
    public Fetch(File baseDir,
                 File tempDir,
                 AppdataNetworking appdataNetworking) {
        mBaseDir = baseDir;
        mTempDir = tempDir;
        // mBaseDir must be set first, because the registry resolves its store file and relative
        // paths against it.
        initRegistry();
        mAppdataNetworking = appdataNetworking;
        mFileSystemExecutor = ExecutorPool.INSTANCE.getFsExecutor();
        mCallbackQueue = new RunnableHandlerQueue().newQueue();
        mBackgroundQueue = new RunnableHandlerQueue().newQueue();
        mCleanUpQueue = new RunnableHandlerQueue().newQueue();
        // initFolders must run before initDownloaders, which reads mDownloadedFilesDir and
        // mPartialDownloadDir.
        initFolders();
        initDownloaders();
    }

    /**
     * Constructor for the Fetch class with injectable dependencies.
     *
     * @param baseDir   the base directory with respect to which we will handle all path
     *                  resolution
     * @param tempDir   the temporary directory
     * @param appdataNetworking networking provider used for the downloads
     * @param fileSystemExecutor   file system executor
     * @param callbackQueue    callback queue
     * @param backgroundQueue      background queue
     * @param cleanUpQueue      clean up queue
     * @param fileDownloadFactory   file download factory
     */
    public Fetch(File baseDir,
                 File tempDir,
                 AppdataNetworking appdataNetworking,
                 Executor fileSystemExecutor,
                 RunnableQueue callbackQueue,
                 RunnableQueue backgroundQueue,
                 RunnableQueue cleanUpQueue,
                 IFileDownloadFactory fileDownloadFactory) {
        mBaseDir = baseDir;
        mTempDir = tempDir;
        // The registry is built before the injected fields are set, because it depends only on
        // mBaseDir.
        initRegistry();
        mAppdataNetworking = appdataNetworking;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
        mBackgroundQueue = backgroundQueue;
        mCleanUpQueue = cleanUpQueue;
        // May be null. In that case getFileDownloadFactory builds a default factory on each call.
        mFileDownloadFactory = fileDownloadFactory;
        initFolders();
        initDownloaders();
    }

    /**
     * Start downloading of a Manifest. Manifest is not saved on disk.
     *
     * @param manifest                  a manifest to be downloaded
     * @param filesDestinationFolderPath the directory where the files will be downloaded. Path is supposed to be absolute
     * @param downloadDelegate          the object that will be notified when the manifest download
     *                                  is complete
     * @return a Download object
     */
    public Download startDownloadingManifest(final Manifest manifest,
                                             final String filesDestinationFolderPath,
                                             final Download.DownloadDelegate downloadDelegate) {
        return startDownloadingManifest(manifest, filesDestinationFolderPath, downloadDelegate, false);
    }

    /**
     * Start downloading of a Manifest.
     *
     * @param manifest                  a manifest to be downloaded
     * @param filesDestinationFolderPath the directory where the files will be downloaded. Path is supposed to be absolute
     * @param downloadDelegate          the object that will be notified when the manifest download
     *                                  is complete
     * @return a Download object
     */
    public Download startDownloadingManifest(final Manifest manifest,
                                             final String filesDestinationFolderPath,
                                             final Download.DownloadDelegate downloadDelegate,
                                             boolean prioritized) {

        // The manifest is already in memory, so the provider only registers it as ephemeral and
        // reports it as valid. After cancel(), start() never calls completion, so the download
        // does not progress.
        return startDownload(new ManifestDelegateProvider(new ManifestDelegateProvider.Delegate() {
            private boolean mCancelled;

            @Override
            public void cancel() {
                mCancelled = true;
            }

            @Override
            public void start(ManifestProvider.Completion completion) {
                if (mCancelled) {
                    return;
                }
                mRegistry.registerEphemeralManifest(manifest, filesDestinationFolderPath);
                completion.onComplete(manifest, true);
            }
        }), filesDestinationFolderPath, downloadDelegate, prioritized);
    }

    /**
     * Start downloading of a Manifest. The manifest is then saved into the registry.
     *
     * @param manifestUrl               url of the manifest
     * @param manifestFilePath          the location of the manifest in disk. Path is supposed to be
     *                                  absolute
     * @param filesDestinationFolderPath the directory where the files will be downloaded. Path is supposed to be absolute
     * @param downloadDelegate          the object that will be notified when the manifest download
     *                                  is complete
     * @param prioritized               whether the downloads go to the front of the download queue
     * @return null if the methods fails, otherwise a Download object
     */
    public Download startDownloadingManifest(final String manifestUrl,
                                             final String manifestFilePath,
                                             final String filesDestinationFolderPath,
                                             final Download.DownloadDelegate downloadDelegate,
                                             boolean prioritized) {
        // The manifest first goes to a file with a random name in the temp folder.
        // ManifestDownload then moves it to manifestFilePath, so a half-written manifest never
        // sits at the final path.
        IFileDownload fileDownload = getFileDownloadFactory().getFileDownload(
                manifestUrl,
                new File(mTempDir, UUID.randomUUID().toString()).getAbsolutePath(),
                prioritized);
        // The factory can refuse the URL, in which case no Download is started and no token is
        // added.
        if (fileDownload == null) {
            return null;
        }

        final ManifestDownload manifestDownload = new ManifestDownload(fileDownload, manifestUrl, manifestFilePath, mFileSystemExecutor, mCallbackQueue);
        ManifestProvider manifestProvider = new ManifestProvider() {
            @Override
            public void cancel() {
                manifestDownload.cancel();
            }
            @Override
            public void start(final Completion completion) {
                manifestDownload.start((manifest, isValid) -> {
                    // Only valid manifests are registered. The completion is still called either
                    // way, so the Download can report the failure.
                    if (isValid) {
                        mRegistry.registerManifestFromPath(manifestFilePath, filesDestinationFolderPath);
                    }
                    completion.onComplete(manifest, isValid);
                });
            }
        };

        return startDownload(manifestProvider, filesDestinationFolderPath, downloadDelegate, prioritized);
    }

    /**
     * Start downloading of a Manifest. The manifest is then saved into the registry.
     *
     * @param manifestUrl               url of the manifest
     * @param manifestFilePath          the location of the manifest in disk. Path is supposed to be
     *                                  absolute
     * @param filesDestinationFolderPath the directory where the files will be downloaded. Path is supposed to be absolute
     * @param downloadDelegate          the object that will be notified when the manifest download
     *                                  is complete
     * @return null if the methods fails, otherwise a Download object
     */
    public Download startDownloadingManifest(final String manifestUrl,
                                             final String manifestFilePath,
                                             final String filesDestinationFolderPath,
                                             final Download.DownloadDelegate downloadDelegate) {
        return startDownloadingManifest(manifestUrl, manifestFilePath, filesDestinationFolderPath, downloadDelegate, false);
    }


    /**
     * Removes the children of location but keeps the folder itself. A failed delete is logged and
     * skipped rather than stopping the loop.
     */
    private static void deleteFolderContent(File location) {
        if (location.isDirectory()) {
            // listFiles() returns null on an I/O error even for a directory, and this loop would
            // then throw.
            for (File file : location.listFiles()) {
                boolean deleted;
                if (file.isDirectory()) {
                    deleted = Helpers.deleteDirectory(file);
                } else {
                    deleted = file.delete();
                }
                if (!deleted) {
                    Log.error("error deleting : " + file.getAbsolutePath());
                }
            }
        }
    }

    private IFileDownloadFactory getFileDownloadFactory() {
        // Without an injected factory, each call returns a new FileDownloadFactory instance.
        return mFileDownloadFactory != null ? mFileDownloadFactory : new FileDownloadFactory(mAppdataNetworking, mBackgroundQueue);
    }

    static IFileDownload createFileDownload(IFileDownloadFactory fileDownloadFactory, String url, String path, boolean prioritized) {
        return fileDownloadFactory.getFileDownload(url, path, prioritized);
    }

    /**
     * Sets up a three-layer chain. The outer layer downloads into a temp file and then places it
     * at localFilePath. The middle layer deduplicates by using DownloadedFiles as the store. The
     * inner layer checks the disk through the registry and resumes into the partial folder.
     */
    private void initDownloaders() {

        IFileDownloadFactory fileDownloadFactory = getFileDownloadFactory();

        // factory to create downloads that resume into the partial download folder
        DiskCheckingFileDownloadFactory diskCheckingFileDownloadFactory =
                new DiskCheckingFileDownloadFactory(
                (url, hashId, fileSize, localFilePath, prioritized) -> createPartialFileDownload(fileDownloadFactory, url, hashId, fileSize, localFilePath, prioritized),
                mRegistry,
                mFileSystemExecutor, mCallbackQueue);

        DeduplicationDownloader deduplicationDownloader = new DeduplicationDownloader(
                diskCheckingFileDownloadFactory,
                mDownloadedFilesDir.getAbsolutePath(),
                mFileSystemExecutor,
                mCallbackQueue
        );


        // factory for completing manifest download
        mManifestFileDownloadFactory = new IManifestFileDownloadFactory() {
            @Override
            public IFileDownload getFileDownload(final String url, final String hashId, final long fileSize, final String localFilePath, final boolean prioritized) {
                // The factory is lazy, so the deduplicated download is created only when
                // ManifestFileDownload asks for it.
                ManifestFileDownload.DownloadFactory downloadFactory = new ManifestFileDownload.DownloadFactory() {
                    @Override
                    public IFileDownload getDownload() {
                        return deduplicationDownloader.getFileDownload(url, hashId, fileSize, localFilePath, prioritized);
                    }
                };
                // A random temp name keeps concurrent downloads of the same URL from writing to
                // one file.
                File file = new File(mTempDir, UUID.randomUUID().toString());
                return new ManifestFileDownload(
                        localFilePath,
                        file.getAbsolutePath(),
                        fileSize,
                        downloadFactory,
                        mFileSystemExecutor,
                        mCallbackQueue
                );
            }
        };
    }

    private IFileDownload createPartialFileDownload(IFileDownloadFactory fileDownloadFactory, String url, String hashId, long fileSize, String localFilePath, boolean prioritized) {
        ManifestFileDownload.DownloadFactory downloadFactory = new ManifestFileDownload.DownloadFactory() {
            @Override
            public IFileDownload getDownload() {
                // The inner download writes to localFilePath, not to the partial path.
                // ManifestFileDownload is what handles the partial location.
                return fileDownloadFactory.getFileDownload(url, localFilePath, prioritized);
            }
        };
        // The partial file is keyed by the content hashId rather than a random name.
        // That lets a later session for the same file find and resume it.
        File file = new File(mPartialDownloadDir, hashId);
        return new ManifestFileDownload(
                localFilePath,
                file.getAbsolutePath(),
                fileSize,
                downloadFactory,
                mFileSystemExecutor,
                mCallbackQueue
        );
    }

    private void initFolders() {
        mDownloadedFilesDir = new File(mBaseDir, "DownloadedFiles");
        mPartialDownloadDir = new File(mBaseDir, "PartiallyDownloadedFiles");
    }

    private void initRegistry() {
        AtomicFileDataStore persister = new AtomicFileDataStore(new File(mBaseDir, "Registry.store"));
        RelativePathFactory pathFactory = new RelativePathFactory(mBaseDir.getAbsolutePath());
        mRegistry = new ManifestRegistry(persister, pathFactory);
    }

    private Download startDownload(final ManifestProvider manifestProvider, final String filesDestinationFolderPath, final Download.DownloadDelegate downloadDelegate, boolean prioritized) {

        DownloadSession downloadSession = new DownloadSession(mManifestFileDownloadFactory, filesDestinationFolderPath, prioritized);

        // Each Download gets its own token, so two downloads that complete do not remove each
        // other's entry.
        final UUID token = UUID.randomUUID();
        mDownloadTokens.add(token);

        final Download download = new Download(manifestProvider, downloadSession, new Download.CompletionDelegate() {
            @Override
            public void onCompletion() {
                onCompleteDownload(token);
            }
        });

        download.start(downloadDelegate);
        return download;
    }

    private void onCompleteDownload(UUID token) {
        // Removing a token that is not present is a no-op, so a repeated completion does not
        // change the count.
        mDownloadTokens.remove(token);
        if (mDownloadTokens.isEmpty()) {
            // clean up temporary and partial files ten minutes after the last download completes
            mCleanUpQueue.postDelayed(600000, new Runnable() {
                @Override
                public void run() {
                    if (!mDownloadTokens.isEmpty()) {
                        return;
                    }
                    mFileSystemExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            deleteFolderContent(mTempDir);
                            deleteFolderContent(mPartialDownloadDir);
                        }
                    });
                }
            });
        }
    }
}
