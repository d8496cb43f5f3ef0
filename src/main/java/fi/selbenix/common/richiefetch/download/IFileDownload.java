package fi.selbenix.common.richiefetch.download;

/**
 * One file download; the listener hears of its start, progress and end.
 */
public interface IFileDownload {
    void start(FileDownloadListener listener);

    /**
     * Stops a download begun with start; what the listener hears afterwards is up to each
     * implementation.
     */
    void cancel();
}
