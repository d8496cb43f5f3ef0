/*
 * Enumerates two sources an intent can come from, with a cached Kotlin EnumEntries list of both.
 */
package fi.selbenix.maggio.library.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum IntentSource {
    NOTIFICATION,
    UNIVERSAL_LINK;

    private static final EnumEntries<IntentSource> entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<IntentSource> getEntries() {
        return entries;
    }
}
