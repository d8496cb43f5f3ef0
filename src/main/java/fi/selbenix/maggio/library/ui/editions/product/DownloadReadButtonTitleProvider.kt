/*
 * Picks the text for an edition's action button: the read title when the edition is already
 * downloaded, otherwise the download title, resolved as a localized string.
 */
package fi.selbenix.maggio.library.ui.editions.product

import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext

internal class DownloadReadButtonTitleProvider(
    private val localeContext: LocaleContext,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
) {
    fun buttonTitleForProduct(edition: Edition): String {
        // Matches by id rather than by object identity, and scans the whole downloaded list on
        // every call.
        val isDownloaded = downloadedEditionsProvider.downloadedEditions().any { it.id == edition.id }
        val title = if (isDownloaded) {
            R.string.ui_read_issue_button_title
        } else {
            R.string.ui_download_issue_button_title
        }
        return localeContext.getString(title)
    }
}
