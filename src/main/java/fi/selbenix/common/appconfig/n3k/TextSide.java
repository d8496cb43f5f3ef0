/*
 * Three horizontal sides that TextAlignment.getSide reduces its four alignments to; getEntries
 * returns the cached entries list.
 */
package fi.selbenix.common.appconfig.n3k;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TextSide {
    LEFT,
    RIGHT,
    CENTER;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    // region Enum
    public static EnumEntries<TextSide> getEntries() {
        return ENTRIES;
    }
    // endregion
}
