/*
 * Three vertical alignments, each carrying a fixed lowercase string; getEntries returns the
 * EnumEntries list built once from values() in declaration order.
 */
package fi.selbenix.maggio.library.ui.config;

import androidx.annotation.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TopBarButtonAlignment {

    TOP("top"),

    CENTER("center"),

    BOTTOM("bottom");

    /**
     * Lowercase text given to the constructor, e.g. "center" for CENTER; getStringValue returns it
     * unchanged.
     */
    private final String stringValue;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(TopBarButtonAlignment.values());

    @NonNull
    public static EnumEntries getEntries() { return ENTRIES; }

    TopBarButtonAlignment(String stringValue) {
        this.stringValue = stringValue;
    }

    public final String getStringValue() {
        return stringValue;
    }
}
