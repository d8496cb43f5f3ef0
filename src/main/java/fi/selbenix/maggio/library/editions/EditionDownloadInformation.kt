/*
 * Describes one edition's download: its progress and state, an optional page to open, and a
 * callback that cancels it.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.Edition

public data class EditionDownloadInformation public constructor(
    val edition: Edition,
    val progress: Float,
    val state: EditionDownloadState,
    val pageToOpen: Int? = null,
    val cancelCallback: () -> Unit
)
