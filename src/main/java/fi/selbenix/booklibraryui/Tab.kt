package fi.selbenix.booklibraryui

/**
 * The book library's own tabs, named in the app config's books_tabs by identifier.
 */
enum class Tab(val identifier: String) {
    /**
     * The identifiers also serve as the tab buttons' labels and the tab's text.
     */
    FEATURED("featured"),
    CATEGORIES("categories"),
    SEARCH("search"),
    MY_BOOKS("my_books"),
}
