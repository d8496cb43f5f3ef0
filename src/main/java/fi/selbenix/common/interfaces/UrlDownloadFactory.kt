/*
 * Creates URL downloads that write to a given file or keep the data in memory.
 */
package fi.selbenix.common.interfaces

import fi.selbenix.common.urldownload.URLDownload
import java.io.File
import java.net.URL

interface UrlDownloadFactory {
    fun downloadToFile(url: URL, file: File): URLDownload

    fun downloadToMemory(url: URL): URLDownload
}
