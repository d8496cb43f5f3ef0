/*
 * Pairs the springboard's editions with an optional editorial products section.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import fi.selbenix.editions.Edition

internal data class SpringboardContent(
    val editions: List<Edition>,
    val editorialProductsContent: EditorialProductsContent?,
)
