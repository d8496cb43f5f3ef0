/*
 * Holds the URLs, versions, variant name, key and IV strings describing one edition download.
 */
package fi.selbenix.editions.internal.entitlements

import java.net.URL

data class DownloadInfo(
    val archiveUrl: URL,
    val metadataUrl: URL,
    val variantName: String?,
    val metadataVersion: Int,
    val archiveVersion: Int,
    val iv: String?,
    val decryptKey: String,
    val dataIv: String?,
)
