package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.model.TabConfiguration

/**
 * A library page that knows its pager position and whether a tab configuration still describes it.
 */
interface TabConfigEquality {
    fun getPosition(): Int
    fun matches(tabConfiguration: TabConfiguration): Boolean
}
