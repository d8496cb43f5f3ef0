/*
 * Bundles a TitleInfo with its DisplayItem as one value.
 */
package fi.selbenix.maggio.library.n3k

data class TitleItem(
    val titleInfo: TitleInfo,
    val displayItem: DisplayItem
)
