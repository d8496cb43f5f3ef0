package fi.selbenix.maggio.library.n3k;

import kotlin.enums.EnumEntries;
import kotlin.text.UStringsKt;

/**
 * Kinds of group that carry a title in the feed.
 */
public enum TitleType {
    CAROUSEL,COLLECTION,SMALL_LIST_GROUP;
    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
    private static final EnumEntries $ENTRIES = UStringsKt.enumEntries(values());
}
