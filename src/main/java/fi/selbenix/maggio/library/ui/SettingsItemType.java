/*
 * Lists the three kinds of settings rows, with ENTRIES giving them as a Kotlin EnumEntries list in
 * declaration order.
 */
package fi.selbenix.maggio.library.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SettingsItemType {
    TOGGLE,
    APP_VERSION,
    BUTTON_GROUP;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
