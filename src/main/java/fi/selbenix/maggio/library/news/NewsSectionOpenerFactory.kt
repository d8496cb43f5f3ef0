/*
 * Supplies a section opener on request, or null when none is available.
 */
package fi.selbenix.maggio.library.news

interface NewsSectionOpenerFactory {
    fun newSectionOpener(): NewsSectionOpener?
}
