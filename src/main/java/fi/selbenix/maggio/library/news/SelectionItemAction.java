/*
 * Reports what became of a selected item: presented, interaction handled, navigation handled, or
 * not handled.
 */
package fi.selbenix.maggio.library.news;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SelectionItemAction {
    PRESENTED, INTERACTION_HANDLED, NOT_HANDLED, NAVIGATION_HANDLED;
    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
