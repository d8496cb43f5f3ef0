/*
 * Receives one file download's events: start, byte progress, failure with HTTP status, and success
 * with the file path.
 */
package fi.selbenix.common.richiefetch.download;

public interface FileDownloadListener {
    void onStart(IFileDownload fileDownload);

    void onDownloadProgress(IFileDownload fileDownload, long receivedBytes, long totalBytes);

    void onFailedDownload(IFileDownload fileDownload, int httpStatusCode, Exception exception);

    void onSucceedDownloadToPath(IFileDownload fileDownload, String path, int httpStatusCode);
}
