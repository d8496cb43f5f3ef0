/*
 * Tells whether an OAuth session was started to log in or to register, with both constants cached
 * as EnumEntries.
 */
package fi.selbenix.maggio.library.login.authentication;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum OauthSessionType {
    LOGIN,REGISTRATION;
    public static EnumEntries getEntries() {
        return ENTRIES;
    }
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
