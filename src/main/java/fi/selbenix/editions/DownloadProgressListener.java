/*
 * Callbacks for one edition's download: start, progress with byte counts and an exactness flag,
 * success, failure with its error, cancellation, or refusal for missing entitlements.
 */
package fi.selbenix.editions;

public interface DownloadProgressListener {
    void editionWillStartDownload(Edition edition);

    void editionDownloadProgress(Edition edition, float totalProgress, boolean isTotalProgressExact, long totalBytesDownloaded, long totalBytesExpectedToDownload);

    void editionDidDownload(Edition edition);

    void editionDidFailDownload(Edition edition, Throwable error);

    void editionDownloadCanceled(Edition edition);

    void editionDidFailWithNoEntitlements(Edition edition);
}
