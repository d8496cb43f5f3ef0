/*
 * Lists the states an edition download can be in, exposed as a Kotlin EnumEntries list that is
 * built once from values().
 */
package fi.selbenix.maggio.library.editions;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum EditionDownloadState {
    DOWNLOADING,

    PREPARING_FOR_PRESENTATION,

    COMPLETED,

    CANCELLED,

    FAILED;

    public static EnumEntries<EditionDownloadState> getEntries() {
        return ENTRIES;
    }

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
