/*
 * Lists the ways an article can be closed, each paired with a lowercase snake_case string that
 * getValue returns unchanged. getEntries returns a list built once from values().
 */
package fi.selbenix.maggio.library.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ArticleCloseMode {
    CLOSE_BUTTON("close_button"),
    SECTION_NAME("section_name");

    private final String value;

    ArticleCloseMode(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }
    public static EnumEntries getEntries() {
        return ENTRIES;
    }
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
