/*
 * Builds IssueDownload objects that share the queue and file-system executor given at
 * construction; the rule engine and ad manager are only held here for callers to read.
 */
package fi.selbenix.maggio.reader.loading

import fi.selbenix.ads.AdManager
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.maggio.reader.rendering.RuleEngine
import java.io.File
import java.net.URL
import java.util.concurrent.Executor

/**
 * Makes the downloads of library issues; it holds what every issue shares.
 */
class Factory(
    val ruleEngine: RuleEngine,
    val adManager: AdManager,
    private val downloadQueue: IUrlDownloadQueue,
    private val fileSystemExecutor: Executor,
) {
    /**
     * Each call constructs a new, separate download object.
     */
    fun createIssueDownload(url: URL, destinationFile: File, expectedContentLength: Long): IssueDownload =
        IssueDownload(downloadQueue, fileSystemExecutor, url, destinationFile, expectedContentLength)
}
