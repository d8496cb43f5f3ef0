/*
 * Queues URL downloads, optionally prioritized, cancels them all, caps concurrency, and exposes a
 * factory for making downloads.
 */
package fi.selbenix.common.interfaces

import fi.selbenix.common.urldownload.URLDownload

interface IUrlDownloadQueue {
    val urlDownloadFactory: UrlDownloadFactory

    fun queueDownload(download: URLDownload)

    fun queueDownload(download: URLDownload, prioritize: Boolean)

    fun prioritizeDownloadWithCancellationOfPreviousInstances(download: URLDownload)

    fun cancelAllDownloads()

    fun setMaxConcurrentDownloads(maxConcurrency: Int)
}
