/*
 * Enumerates eight cell layout styles, with UNRECOGNIZED and NONE kept apart from the other six;
 * getEntries returns the cached list.
 */
package fi.selbenix.maggio.library.news.styles;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum NewsListCellLayoutStyle {
    BIG,
    FEATURED,
    SMALL,
    SMALL_GROUP_ITEM,
    FULL_WIDTH_TEXT,
    CAROUSEL_CARD,
    UNRECOGNIZED,
    NONE;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
