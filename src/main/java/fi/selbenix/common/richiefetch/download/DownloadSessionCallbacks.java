/*
 * Forwards FilesDownload's per-file requests and manifest completion to an owner object. The owner
 * is cast to DownloadSession for file downloads and to Download for completion, so each call fails
 * with a ClassCastException if the owner is not of the needed type.
 */
package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.richiefetch.manifest.Manifest;
import fi.selbenix.common.richiefetch.manifest.ManifestFile;

public final class DownloadSessionCallbacks implements FilesDownload.FileDownloadFactory, ManifestProvider.Completion {
    public final Object mOwner;

    public DownloadSessionCallbacks(Object owner) {
        this.mOwner = owner;
    }

    @Override // fi.selbenix.common.richiefetch.download.FilesDownload.FileDownloadFactory
    public IFileDownload downloadForFile(ManifestFile file) {
        return ((DownloadSession) this.mOwner).createFileDownload(file);
    }

    @Override // fi.selbenix.common.richiefetch.download.ManifestProvider.Completion
    public void onComplete(Manifest manifest, boolean success) {
        ((Download) this.mOwner).onManifestComplete(manifest, success);
    }
}
