/*
 * Lists the title kinds for carousels, collections and small list groups, with a cached
 * EnumEntries list.
 */
package fi.selbenix.maggio.library.n3k;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TitleType {
    CAROUSEL,COLLECTION,SMALL_LIST_GROUP;
    public static EnumEntries getEntries() {
        return ENTRIES;
    }
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
