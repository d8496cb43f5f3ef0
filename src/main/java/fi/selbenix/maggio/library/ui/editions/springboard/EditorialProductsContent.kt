/*
 * Holds a titled, colored group of editorial editions for display on the springboard.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.editions.Edition

internal data class EditorialProductsContent(
    val title: String,
    val titleColor: ColorGroup,
    val editions: List<Edition>,
)
