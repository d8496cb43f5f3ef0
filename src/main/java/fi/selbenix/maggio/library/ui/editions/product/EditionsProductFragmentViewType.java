/*
 * Three view types, LATEST_EDITION, HEADER and EDITION; getEntries returns one EnumEntries list
 * built once from values() in declaration order.
 */
package fi.selbenix.maggio.library.ui.editions.product;

import androidx.annotation.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum EditionsProductFragmentViewType {

    LATEST_EDITION,

    HEADER,

    EDITION;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(EditionsProductFragmentViewType.values());

    @NonNull
    public static EnumEntries getEntries() { 
        return ENTRIES;
    }
}
