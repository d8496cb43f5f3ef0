package fi.selbenix.editions;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum OpenError {
    /**
     * Requested edition hasn't been downloaded.
     */
    EDITION_NOT_DOWNLOADED,

    /**
     * Edition with requested identifier was not found.
     */
    EDITION_NOT_FOUND,

    /**
     * The user does not have entitlements needed to read the requested edition.
     */
    EDITION_USER_NO_ACCESS,

    /**
     * The requested edition is already being opened.
     */
    EDITION_ALREADY_BEING_OPENED,

    /**
     * The edition could not be opened for any other reason.
     */
    EDITION_OPENING_ERROR;

    /**
     * Built once from values(), so the entries follow the same order as the declarations.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
