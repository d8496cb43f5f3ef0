/*
 * Asks Dependencies.classExists, through a lambda, whether BookLibraryController's class resolves
 * at run time.
 */
package fi.selbenix.maggio.library

import fi.selbenix.booklibraryui.BookLibraryController

internal object HasBooksCheck : () -> Boolean {
    override fun invoke(): Boolean = Dependencies.classExists { BookLibraryController::class.java }
}
