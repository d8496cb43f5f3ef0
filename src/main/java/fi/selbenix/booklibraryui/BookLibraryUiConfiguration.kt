package fi.selbenix.booklibraryui

import fi.selbenix.common.IntSize

/**
 * How the book library shows a book; null values keep the library's defaults.
 */
data class BookLibraryUiConfiguration(
    val showBlurredBackground: Boolean?,
    val defaultCoverSize: IntSize?,
)
