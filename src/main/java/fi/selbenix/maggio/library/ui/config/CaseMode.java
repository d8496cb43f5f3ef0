/*
 * Two text case modes, UPPER and PASS_THROUGH, with getEntries returning the single EnumEntries
 * list created once from values() in declaration order.
 */
package fi.selbenix.maggio.library.ui.config;

import androidx.annotation.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum CaseMode {
    UPPER,
    PASS_THROUGH;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(CaseMode.values());

    @NonNull
    public static EnumEntries getEntries() { return ENTRIES; }
}
