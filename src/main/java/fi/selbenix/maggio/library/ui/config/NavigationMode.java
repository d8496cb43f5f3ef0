/*
 * Four navigation modes, AUTO, TABBED, MENU and WITH_BUTTONS; getEntries hands out one EnumEntries
 * list, built once in declaration order, so callers can iterate every mode.
 */
package fi.selbenix.maggio.library.ui.config;

import androidx.annotation.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum NavigationMode {
    AUTO,
    TABBED,
    MENU,
    WITH_BUTTONS;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(NavigationMode.values());

    @NonNull
    public static EnumEntries getEntries() { 
        return ENTRIES;
    }
}
