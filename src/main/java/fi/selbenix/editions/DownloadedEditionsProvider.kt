package fi.selbenix.editions

/**
 * Lists the editions that are downloaded and ready to be read.
 */
public interface DownloadedEditionsProvider {
    /**
     * Synchronous. An empty list means nothing is ready to read.
     */
    public fun downloadedEditions(): List<DownloadedEdition>
}
