/*
 * Two article kinds, NORMAL and FEATURE, with the constant list cached once for getEntries.
 */
package fi.selbenix.maggio.library.news.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum NewsArticleType {
    NORMAL,
    FEATURE;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
