/*
 * Package-private enum of PORTRAIT, LANDSCAPE and UNKNOWN; getEntries returns one EnumEntries list
 * built from values() at class load.
 */
package fi.selbenix.maggio.library.ui.editions.product;

import androidx.annotation.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

enum Orientation {
    PORTRAIT,
    LANDSCAPE,
    UNKNOWN;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(Orientation.values());

    @NonNull
    public static EnumEntries getEntries() { 
        return ENTRIES;
    }
}
