/*
 * The outcome of choosing an item layout: a layout to use, an item to ignore, or no match.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ItemLayout

sealed class SelectedLayout {
    data class Layout(val itemLayout: ItemLayout) : SelectedLayout()
    object Ignore : SelectedLayout()
    object NotFound : SelectedLayout()
}
