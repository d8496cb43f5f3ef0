package fi.selbenix.editions.internal.ads;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Only two modes exist, so code branching on this enum needs to handle just PREPLACED and DYNAMIC.
 */
public enum EpaperAdPlacementMode {
    /**
     * Pages with ads are already placed in the spots where they belong.
     */
    PREPLACED,
    /**
     * Pages with ads are added dynamically by the app.
     */
    DYNAMIC;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
