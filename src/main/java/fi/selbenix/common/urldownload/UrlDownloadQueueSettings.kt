package fi.selbenix.common.urldownload

/**
 * Settings of every URLDownloadQueue made after a change; debug mode turns pinning off through
 * reflection.
 */
enum class UrlDownloadQueueSettings {
    /**
     * An enum singleton, so every caller reaches one shared instance.
     */
    INSTANCE;

    var isCertificatePinningDisabled: Boolean = false
}
