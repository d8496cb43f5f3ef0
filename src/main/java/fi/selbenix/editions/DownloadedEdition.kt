/*
 * Records which edition was downloaded, by its ID, and when.
 */
package fi.selbenix.editions

import java.util.Date
import java.util.UUID

public data class DownloadedEdition(
    val id: UUID,
    val downloadedDate: Date,
)
