/*
 * Layout result: an optional background color group plus positioned items grouped into nested
 * lists.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.ColorGroup

data class LayoutOutput(
    val backgroundColor: ColorGroup?,
    val positionedItems: List<List<ListPositionedItem>>,
)
