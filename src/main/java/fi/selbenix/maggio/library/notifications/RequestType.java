package fi.selbenix.maggio.library.notifications;

import kotlin.enums.EnumEntries;
import kotlin.text.UStringsKt;

/**
 * Two values, in declaration order; the entries list is built once from values() when the class
 * loads.
 */
public enum RequestType {
    REGISTER,
    DEREGISTER;

    private static final EnumEntries entries = UStringsKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
