/*
 * Names an edition to open with an optional page, and pageToOpen defaults to null.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.Edition

public data class EditionOpenInformation public constructor(
  val edition: Edition,
  val pageToOpen: Int? = null
)
