/*
 * Says how an article is grouped: on its own, or inside a carousel, a collection or a small group.
 */
package fi.selbenix.maggio.library.n3k;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ArticleGrouping {
    UNGROUPED,INSIDE_CAROUSEL,INSIDE_COLLECTION,INSIDE_SMALL_GROUP;
    public static EnumEntries getEntries() {
        return ENTRIES;
    }
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
