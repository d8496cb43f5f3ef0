package fi.selbenix.common.richiefetch.download;

/**
 * Callers must check for null, which an invalid url gives in place of a download.
 */
public interface IFileDownloadFactory {
    /**
     * @return a download of url to the file at path, or null when the url is not valid
     */
    IFileDownload getFileDownload(String url, String path, boolean prioritized);
}
