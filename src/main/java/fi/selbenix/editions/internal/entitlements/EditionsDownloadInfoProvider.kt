package fi.selbenix.editions.internal.entitlements

import io.reactivex.Single

/**
 * Fetches the download info (archive URL and keys) of an edition that the user is entitled to.
 */
interface EditionsDownloadInfoProvider {
    /**
     * guid identifies the edition; the Single yields the info or an error.
     */
    fun downloadInfo(guid: String, retryOnMissingEntitlementWithNewToken: Boolean): Single<DownloadInfo>
}
