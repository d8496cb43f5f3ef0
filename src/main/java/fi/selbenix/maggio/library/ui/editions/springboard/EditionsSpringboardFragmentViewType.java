/*
 * Three view types, PRODUCT, EDITORIAL_HEADER and EDITION; getEntries returns one shared
 * EnumEntries list built once from values(), keeping declaration order.
 */
package fi.selbenix.maggio.library.ui.editions.springboard;

import androidx.annotation.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum EditionsSpringboardFragmentViewType {

    PRODUCT,

    EDITORIAL_HEADER,

    EDITION;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(EditionsSpringboardFragmentViewType.values());

    @NonNull
    public static EnumEntries getEntries() { 
        return ENTRIES;
    }
}
