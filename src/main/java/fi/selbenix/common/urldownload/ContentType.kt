/*
 * Maps each supported content type to the MIME type set on a URLDownload.
 */
package fi.selbenix.common.urldownload

enum class ContentType(val mimeType: String) {
    JSON("application/json"),
}

fun URLDownload.setContentType(contentType: ContentType) {
    this.contentType = contentType.mimeType
}
