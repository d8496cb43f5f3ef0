/*
 * Three tab groups, left, center and right; getEntries returns one EnumEntries list built from
 * values() at class load, in declaration order.
 */
package fi.selbenix.maggio.library.ui.tabs;

import androidx.annotation.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TabGroup {
    TAB_GROUP_LEFT,
    TAB_GROUP_CENTER,
    TAB_GROUP_RIGHT;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(TabGroup.values());

    @NonNull
    public static EnumEntries getEntries() { 
        return ENTRIES;
    }
}
