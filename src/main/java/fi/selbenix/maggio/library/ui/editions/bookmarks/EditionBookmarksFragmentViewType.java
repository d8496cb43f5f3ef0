/*
 * Two view types, HEADER and BOOKMARK; getEntries returns one EnumEntries list built once from
 * values() at class load, in declaration order.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks;

import androidx.annotation.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum EditionBookmarksFragmentViewType {

    HEADER,

    BOOKMARK;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(EditionBookmarksFragmentViewType.values());

    @NonNull
    public static EnumEntries getEntries() { 
        return ENTRIES;
    }
}
