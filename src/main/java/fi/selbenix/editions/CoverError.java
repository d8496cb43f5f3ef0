package fi.selbenix.editions;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum CoverError {
    /**
     * Could not provide cover, because there was no cached cover.
     */
    NO_CACHED_COVER,

    /**
     * Could not provide cover, because the requested bounding box wasn't a valid size.
     */
    INVALID_BOUNDING_BOX,

    /**
     * Cover downloading was canceled before completing.
     */
    CANCELED;

    /**
     * Built once from values(), so the entries follow the same order as the declarations.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
