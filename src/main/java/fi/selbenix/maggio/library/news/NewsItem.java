package fi.selbenix.maggio.library.news;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Tags each news item as an article or an ad through getItemType, whose NewsItemType values come
 * with a cached EnumEntries list.
 */
public interface NewsItem {
    NewsItemType getItemType();

    public enum NewsItemType {
        ARTICLE, AD;

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    }
}
