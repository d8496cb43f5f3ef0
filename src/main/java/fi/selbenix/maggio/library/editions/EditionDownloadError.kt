/*
 * Pairs an edition with the throwable from its failed download, and error may be null.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.Edition

public data class EditionDownloadError public constructor(
  val edition: Edition,
  val error: Throwable?
)
