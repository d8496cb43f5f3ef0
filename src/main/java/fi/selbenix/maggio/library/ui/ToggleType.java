/*
 * Lists the two toggle settings, zoom adjust and storage selection, with ENTRIES giving them in
 * declaration order.
 */
package fi.selbenix.maggio.library.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ToggleType {
    ZOOM_ADJUST,
    STORAGE_SELECTION;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
