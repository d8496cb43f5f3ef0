/*
 * Maps each access level to a fixed lowercase string returned by getAnalyticsValue, with the
 * constant list built once into $ENTRIES for getEntries.
 */
package fi.selbenix.maggio.library.news.analytics;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum NewsEventAccessLevel {
    NO_ACCESS("no_access"),
    METERED_ACCESS("metered_access");

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    /**
     * Set once per constant by the constructor and never changed afterwards.
     */
    private final String analyticsValue;

    NewsEventAccessLevel(String analyticsValue) {
        this.analyticsValue = analyticsValue;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getAnalyticsValue() {
        return this.analyticsValue;
    }
}
