/*
 * Holds a single alignment constant, CENTER, produced by FlowAlignmentDeserializer; getEntries
 * returns the cached Kotlin entries list.
 */
package fi.selbenix.common.appconfig.n3k;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum FlowAlignment {
    CENTER;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    // region Enum
    public static EnumEntries<FlowAlignment> getEntries() {
        return ENTRIES;
    }
    // endregion
}
