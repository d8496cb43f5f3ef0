/*
 * Seven link action values, from ARTICLE_PRESENTED to NOT_HANDLED; getEntries returns the one
 * EnumEntries list built from values() at class load.
 */
package fi.selbenix.maggio.library.util;

import androidx.annotation.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum UniversalLinkAction {
    ARTICLE_PRESENTED,
    EDITION_PRESENTED,
    SECTION_NAVIGATION,
    SIGN_IN,
    REGISTER_USER,
    PURCHASE_FLOW,
    NOT_HANDLED;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(UniversalLinkAction.values());

    @NonNull
    public static EnumEntries getEntries() { 
        return ENTRIES;
    }
}
