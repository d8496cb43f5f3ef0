package fi.selbenix.common.interfaces

/**
 * A download queue whose downloads carry the SDK identification headers.
 */
interface AppdataNetworking : IUrlDownloadQueue, UrlDownloadFactory
