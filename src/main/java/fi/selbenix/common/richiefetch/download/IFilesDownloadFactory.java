/*
 * Builds a FilesDownload for a manifest, reporting to the given listener.
 */
package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.richiefetch.manifest.Manifest;

public interface IFilesDownloadFactory {
    FilesDownload startedDownloadForManifest(Manifest manifest, FilesDownload.FilesDownloadListener listener);
}
