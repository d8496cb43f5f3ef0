/*
 * Builds the public list of downloaded editions from the on-disk records, keeping only those ready
 * to be prepared for presentation.
 */
package fi.selbenix.editions.internal

import fi.selbenix.editions.DownloadedEdition
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import java.util.Date

/**
 * A record without a download date is reported with Date(0), the epoch, rather than being dropped.
 */
internal class DownloadedEditionsProviderImpl(
    private val onDiskEditionsProvider: OnDiskEditionsProvider,
) : DownloadedEditionsProvider {
    /**
     * Only editions whose download finished count.
     */
    override fun downloadedEditions(): List<DownloadedEdition> =
        onDiskEditionsProvider.onDiskEditions.values
            .filter { it.isReadyToBePreparedForPresentation }
            .map { DownloadedEdition(it.editionId, it.downloadDate ?: Date(0)) }
}
