/*
 * Lists the analytics events the reader reports, each paired with the readable string that getId
 * returns. getEntries exposes a Kotlin EnumEntries list built once from values().
 */
package fi.selbenix.editions;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AnalyticsEventId {
    EVENT_DID_BEGIN_READING("Opened issue"),
    EVENT_DID_NAVIGATE_TO_PAGE("Did navigate to page"),
    EVENT_DID_NAVIGATE_TO_PAGE_GRID_VIEW("Did navigate to page grid view"),
    EVENT_DID_ROTATE_TO_ORIENTATION("Did rotate to orientation"),
    EVENT_DID_OPEN_TOC_LIST("Did open TOC list"),
    EVENT_DID_CLOSE_TOC_LIST("Did close TOC list"),
    EVENT_DID_OPEN_LINK("Page did open link"),
    EVENT_DID_DESTROY_READING_ACTIVITY("Did destroy reading activity"),
    EVENT_DID_START_FILLING_CROSSWORD("Did start filling crossword");

    /**
     * Built once when the class loads, so every getEntries call returns the same list.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String id;

    AnalyticsEventId(String id) {
        this.id = id;
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }

    public final String getId() {
        return id;
    }
}
