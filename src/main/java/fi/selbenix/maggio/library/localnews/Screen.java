/*
 * Names the two screen states, EDITOR and EMPTY_IDS_LIST, and exposes them as an EnumEntries list
 * cached once.
 */
package fi.selbenix.maggio.library.localnews;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Screen {
    EDITOR,EMPTY_IDS_LIST;
    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
