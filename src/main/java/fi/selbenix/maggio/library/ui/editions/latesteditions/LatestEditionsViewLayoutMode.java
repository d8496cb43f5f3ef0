/*
 * Four layout modes, from FILL_WIDTH to LESS_REDUCED_HEIGHT; getEntries returns one shared
 * EnumEntries list built from values() at class load, keeping declaration order.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions;

import androidx.annotation.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum LatestEditionsViewLayoutMode {
    FILL_WIDTH,
    REDUCED_HEIGHT,
    FILL_WIDTH_EXTRA_HEIGHT,
    LESS_REDUCED_HEIGHT;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(LatestEditionsViewLayoutMode.values());

    @NonNull
    public static EnumEntries getEntries() { 
        return ENTRIES;
    }
}
