/*
 * Turns each file of a manifest into a download that writes below one destination directory, and
 * starts them all together as one FilesDownload. startedDownloadForManifest gives the
 * FilesDownload a DownloadSessionCallbacks wrapping this session, and the FilesDownload calls back
 * into createFileDownload for each manifest file. Each relative path is joined to the destination
 * directory and rejected if it resolves outside it. The factory then builds the download with the
 * absolute target path and the session's priority flag.
 */
package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.richiefetch.manifest.Manifest;
import fi.selbenix.common.richiefetch.manifest.ManifestFile;

import java.io.File;
import java.io.IOException;

/**
 * Downloads all files of a manifest.
 */
public class DownloadSession implements IFilesDownloadFactory {
    private final IManifestFileDownloadFactory mManifestFileDownloadFactory;
    private final String mDestinationDir;
    private final Boolean mPrioritized;

    /**
     * @param inputDownloadFactory Factory used to register individual file downloads to the parent download. @nonnull
     * @param destinationPath      Relative manifest file paths are appended to this path. @nonnull
     */
    public DownloadSession(IManifestFileDownloadFactory inputDownloadFactory, String destinationPath, boolean prioritized) {
        mManifestFileDownloadFactory = inputDownloadFactory;
        mDestinationDir = destinationPath;
        mPrioritized = prioritized;
    }

    IFileDownload createFileDownload(ManifestFile manifestFile) {
        final File destinationFile = new File(mDestinationDir, manifestFile.getRelativePath());
        // A path such as "../other/x" with directory "/data/issue" canonicalizes to
        // "/data/other/x", fails this check and throws, so no download is created for it.
        if (!isInsideDestinationDir(destinationFile)) {
            throw new IllegalArgumentException("Manifest file path is outside the destination directory: " + manifestFile.getRelativePath());
        }
        final String absoluteDestinationPath = destinationFile.getAbsolutePath();
        return mManifestFileDownloadFactory.getFileDownload(manifestFile.getRemoteUrl(), manifestFile.getHashId(), manifestFile.getSize(), absoluteDestinationPath, mPrioritized);
    }

    private boolean isInsideDestinationDir(File file) {
        try {
            final String basePath = new File(mDestinationDir, "").getCanonicalPath();
            final String filePath = file.getCanonicalPath();
            // Appending the separator stops a sibling such as "/data/issue2/x" from passing the
            // prefix test against "/data/issue".
            final String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.equals(basePath) || filePath.startsWith(basePrefix);
        } catch (IOException e) {
            // When the canonical paths cannot be resolved, the file counts as outside, so
            // createFileDownload throws.
            return false;
        }
    }

    @Override
    public FilesDownload startedDownloadForManifest(Manifest manifest, FilesDownload.FilesDownloadListener listener) {
        final DownloadSessionCallbacks callbacks = new DownloadSessionCallbacks(this);
        final FilesDownload filesDownload = new FilesDownload(manifest.getFiles(), callbacks);
        filesDownload.start(listener);
        return filesDownload;
    }
}
