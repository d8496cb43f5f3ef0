/*
 * Offers the two colour modes, DARK and LIGHT, as constants and as a cached EnumEntries list.
 */
package fi.selbenix.maggio.library.n3k;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ColorMode {
    DARK,LIGHT;
    public static EnumEntries getEntries() {
        return ENTRIES;
    }
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
