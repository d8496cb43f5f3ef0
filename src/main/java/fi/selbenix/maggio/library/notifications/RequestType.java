/*
 * Declares the two request kinds, REGISTER and DEREGISTER, and builds the Kotlin entries list once
 * from values().
 */
package fi.selbenix.maggio.library.notifications;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RequestType {
    REGISTER,
    DEREGISTER;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
