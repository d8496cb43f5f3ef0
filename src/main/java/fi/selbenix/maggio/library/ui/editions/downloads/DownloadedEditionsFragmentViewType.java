/*
 * Two view types, HEADER and EDITION; getEntries returns one EnumEntries list built once from
 * values() at class load, in declaration order.
 */
package fi.selbenix.maggio.library.ui.editions.downloads;

import androidx.annotation.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DownloadedEditionsFragmentViewType {
    HEADER,

    EDITION;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(DownloadedEditionsFragmentViewType.values());

    @NonNull
    public static EnumEntries getEntries() { 
        return ENTRIES;
    }
}
