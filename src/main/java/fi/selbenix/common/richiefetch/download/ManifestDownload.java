/*
 * Gets a manifest, using a copy already persisted at the destination path when there is one and
 * downloading it otherwise. start stores the completion and, on the file-system executor, tries to
 * parse the persisted manifest; if none parses, it starts the file download with itself as
 * listener. A finished download is read, its temporary file is deleted, and the text is parsed
 * against a base URL derived from the manifest URL and then persisted. Results reach the
 * completion through the callback queue, except a failed download, which reports directly on the
 * listener's thread.
 */
package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.common.richiefetch.manifest.Manifest;
import fi.selbenix.common.richiefetch.manifest.ManifestParser;
import fi.selbenix.common.richiefetch.manifest.ManifestPersistence;

import java.io.File;
import java.net.URI;
import java.util.concurrent.Executor;

/**
 * Downloads a manifest.
 */
public class ManifestDownload implements FileDownloadListener, ManifestProvider {

    private final IFileDownload mManifestFileDownload;
    private final String mManifestUrl;
    private final String mDestinationPath; //Manifest destination path including the file name
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;
    private ManifestProvider.Completion mCompletion;
    private boolean mCanceled = false;

    /**
     * @param manifestFileDownload IFileDownload with specified manifest file path
     * @param targetPath @nonnull Destination path to download manifest file. @nonnull
     */
    public ManifestDownload(IFileDownload manifestFileDownload, String manifestUrl, String targetPath, Executor fileSystemExecutor, RunnableQueue callbackQueue) {
        mManifestFileDownload = manifestFileDownload;
        mManifestUrl = manifestUrl;
        mDestinationPath = targetPath;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    private void checkForExistingDownloadedManifest() {
        mFileSystemExecutor.execute(() -> {
            Manifest manifest = ManifestPersistence.parseManifestFromPath(mDestinationPath);
            if (manifest == null) {
                // No readable persisted manifest exists, so the code falls back to the network,
                // and this object receives the download's callbacks.
                mCallbackQueue.post(() -> mManifestFileDownload.start(ManifestDownload.this));
            } else {
                onSuccess(manifest);
            }
        });
    }

    private void parseDownloadedManifest(String temporaryFilePath) {
        final File temporaryFile = new File(temporaryFilePath);
        final String downloadedManifestData = Helpers.loadStringFromDisk(temporaryFile);

        // Unreadable or empty data fails before the temporary file is deleted, so that file stays
        // on disk.
        if ((downloadedManifestData == null) || downloadedManifestData.isEmpty()) {
            onFail();
            return;
        }

        final boolean successTemporaryDeletion = temporaryFile.delete();
        if (!successTemporaryDeletion) {
            Log.error("Failed deleting temporal file at path: " + temporaryFilePath);
        }

        try {
            final URI manifestUri = new URI(mManifestUrl);
            // The base for relative asset paths is the manifest's directory: a path "/a/b/m.json"
            // resolves "." to "/a/b/", while a path ending in a slash, "/a/b/", resolves ".." to
            // "/a/".
            final boolean manifestOnRootDir = manifestUri.getPath().endsWith("/");
            final String assetPath = manifestUri.resolve(manifestOnRootDir ? ".." : ".").toString();
            final Manifest manifest = ManifestParser.parseManifest(downloadedManifestData, assetPath);
            if (manifest == null) {
                Log.error("Unable to parse manifest");
                onFail(); // declare download insuccessful according to syntactic/semantic checks
                return;
            }

            // Only a manifest that parsed is persisted, together with its asset base, so later
            // checks find it at the destination path.
            final boolean successWriteManifest = ManifestPersistence.writeManifestData(downloadedManifestData, assetPath, mDestinationPath);
            if (successWriteManifest) {
                onSuccess(manifest);
            } else {
                onFail();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            onFail();
        }
    }

    private void notifySuccess(Manifest parsedManifest) {
        mCompletion.onComplete(parsedManifest, true);
    }

    private void onFail() {
        // Without a completion, start was never called or returned early after cancel, so the
        // result is dropped.
        if (mCompletion == null) {
            return;
        }
        mCallbackQueue.post(() -> mCompletion.onComplete(null, false));
    }

    private void onSuccess(Manifest manifest) {
        if (mCompletion == null) {
            return;
        }

        mCallbackQueue.post(() -> notifySuccess(manifest));
    }

    @Override
    public void cancel() {
        mCanceled = true;
        mManifestFileDownload.cancel();
    }

    @Override
    public void onDownloadProgress(IFileDownload fileDownload, long currentBytes, long totalBytes) {

    }

    @Override
    public void onFailedDownload(IFileDownload fileDownload, int httpStatusCode, Exception exception) {
        if (mCompletion != null) {
            mCompletion.onComplete(null, false);
        }
    }

    @Override
    public void onStart(IFileDownload fileDownload) {

    }

    @Override
    public void onSucceedDownloadToPath(IFileDownload fileDownload, String path, int httpStatusCode) {
        // Parsing reads and writes files, so it runs on the file-system executor rather than on
        // the listener's thread.
        mFileSystemExecutor.execute(() -> parseDownloadedManifest(path));
    }

    @Override
    public void start(Completion completion) {
        // A start after cancel stores no completion and starts no work.
        if (mCanceled) {
            return;
        }
        mCompletion = completion;
        mFileSystemExecutor.execute(this::checkForExistingDownloadedManifest);
    }
}
