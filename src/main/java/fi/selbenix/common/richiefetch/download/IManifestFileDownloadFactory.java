package fi.selbenix.common.richiefetch.download;

/**
 * Unlike IFileDownloadFactory, this also takes the manifest's content id and expected size for
 * each file.
 */
public interface IManifestFileDownloadFactory {
    /**
     * @param hashId        the manifest's identifier of the file's content
     * @param fileSize      the expected size in bytes, -1 when unknown
     * @param localFilePath where the file is to be stored
     */
    IFileDownload getFileDownload(String url, String hashId, long fileSize, String localFilePath, boolean prioritized);
}
