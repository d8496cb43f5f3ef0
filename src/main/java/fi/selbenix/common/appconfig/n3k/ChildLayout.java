/*
 * Lists two ways children can be laid out; getEntries returns a Kotlin EnumEntries view built once
 * from values().
 */
package fi.selbenix.common.appconfig.n3k;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ChildLayout {
    LINEAR_VERTICAL,
    FLOW_HORIZONTAL;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    // region Enum
    public static EnumEntries<ChildLayout> getEntries() {
        return ENTRIES;
    }
    // endregion
}
