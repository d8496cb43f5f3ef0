/*
 * Names two logo placements, LEFT and CENTER; getEntries returns one shared EnumEntries list built
 * from values() at class load.
 */
package fi.selbenix.maggio.library.ui.config;

import androidx.annotation.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AppLogoPosition {
    LEFT,
    CENTER;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(AppLogoPosition.values());

    @NonNull
    public static EnumEntries getEntries() { return ENTRIES; }
}
