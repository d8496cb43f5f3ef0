package fi.selbenix.maggio.library.books

import fi.selbenix.booklibraryui.Tab

/**
 * The book library tab of a books_tabs identifier, or null for an unknown one.
 */
internal fun tabFromIdentifier(identifier: String): Tab? = Tab.entries.firstOrNull { it.identifier == identifier }
