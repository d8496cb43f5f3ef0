/*
 * Internal helper that reads the AdManager's isDownloadingSlotAds flag.
 */
package fi.selbenix.maggio.reader.model.view

import fi.selbenix.ads.AdManager

internal object AdsPrivateApi {
    fun isDownloadingSlotAds(adManager: AdManager): Boolean = adManager.isDownloadingSlotAds
}
