package fi.selbenix.common.rx

import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

/**
 * A memory download to make; null fields keep the download's own defaults.
 */
class URLDownloadRequest(
    val url: URL,
    val method: URLDownload.RequestMethod = URLDownload.RequestMethod.GET,
    val headers: Map<String, String?>? = null,
    val contentType: ContentType? = null,
    val bytesToUpload: ByteArray? = null,
    val timeoutInMilliseconds: Long? = null,
    val prioritized: Boolean = false,
)
