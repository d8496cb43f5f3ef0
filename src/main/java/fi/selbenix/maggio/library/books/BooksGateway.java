/*
 * Static helpers that report whether a book library controller can be used: books must be enabled
 * in Dependencies and the Provider slot must be set to a non-null value. bookLibraryController
 * returns that controller or null. hasBookLibraryControllerSingle repeats the same check when the
 * provider's Single emits, ignoring the emitted value.
 */
package fi.selbenix.maggio.library.books;

import fi.selbenix.booklibraryui.BookLibraryController;
import fi.selbenix.maggio.library.Dependencies;
import fi.selbenix.maggio.library.Provider;
import io.reactivex.Single;

public class BooksGateway {
    public static boolean hasBookLibraryController() {
        if (Dependencies.INSTANCE.getHasBooks() && Provider.INSTANCE.getBookLibraryController().isSet()) {
            return Provider.INSTANCE.getBookLibraryController().get() != null;
        }
        return false;
    }

    public static BookLibraryController bookLibraryController() {
        return hasBookLibraryController()
                ? Provider.INSTANCE.getBookLibraryController().get()
                : null;
    }

    public static Single<Boolean> hasBookLibraryControllerSingle() {
        return Provider.INSTANCE.getBookLibraryController().getSingle()
                .map(ignored -> hasBookLibraryController());
    }
}
