/*
 * Resolves a page's size and files for an orientation, with files placed under the issue's content
 * directory. Every lookup goes through pageOrientation, so when the requested orientation is
 * missing the other one is used instead. Relative paths from the page's file references become
 * File objects under issue.contentDirectory.
 */
package fi.selbenix.maggio.reader.model.view

import fi.selbenix.common.Orientation
import fi.selbenix.maggio.reader.model.Page
import fi.selbenix.maggio.reader.model.PageOrientation
import fi.selbenix.maggio.reader.model.Size
import java.io.File

/**
 * A page of a presented issue, with its files resolved in the issue's content directory.
 */
class PageViewModel(val issue: IssueViewModel, val page: Page) {

    fun getIndexInIssue(): Int = page.indexInIssue

    val guid: String?
        get() = page.guid

    val title: String?
        get() = page.article?.title

    /**
     * The orientation asked for when the page has it, else the one it has.
     */
    fun pageOrientation(orientation: Orientation): PageOrientation? =
        page.getPageOrientation(orientation)
            ?: page.getPageOrientation(if (orientation == Orientation.LANDSCAPE) Orientation.PORTRAIT else Orientation.LANDSCAPE)

    fun pageSize(orientation: Orientation): Size? = pageOrientation(orientation)?.pageSize

    fun imageFile(orientation: Orientation): File? =
        pageOrientation(orientation)?.pageFileReference?.filePath?.let { File(issue.contentDirectory, it) }

    /**
     * Uses the first thumbnail's path. With no thumbnails, or none with a path, it falls back to
     * the full page image, so it is null only when imageFile is also null.
     */
    fun thumbnailFile(orientation: Orientation): File? =
        pageOrientation(orientation)?.thumbnails?.firstOrNull()?.fileReference?.filePath?.let { File(issue.contentDirectory, it) }
            ?: imageFile(orientation)

    /**
     * Reads contentDataPath from the same page file reference as the image, and gives null when
     * that path is absent.
     */
    fun contentDataFile(orientation: Orientation): File? =
        pageOrientation(orientation)?.pageFileReference?.contentDataPath?.let { File(issue.contentDirectory, it) }

    override fun toString(): String = "PageViewModel{index=${page.indexInIssue}}"
}
