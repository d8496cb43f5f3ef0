/*
 * Holds the string constants used as event names and attribute keys in analytics events, so every
 * writer spells them the same way.
 */
package fi.selbenix.editions.internal.event

class MaggioEventKeys {
    companion object {
        /**
         * Attribute keys for the key-value data attached to an event. As const vals they are
         * copied into calling code when it is compiled, so changing a value changes the key in
         * emitted events only after callers are rebuilt.
         */
        const val ATTRIBUTE_URL = "URL"
        const val ATTRIBUTE_ISSUE_GUID = "IssueGuid"
        const val ATTRIBUTE_ISSUE_PAGE_GUID = "IssuePageGuid"
        const val ATTRIBUTE_ISSUE_NAME = "IssueName"
        const val ATTRIBUTE_ISSUE_PAGE_COUNT = "IssuePageCount"
        const val ATTRIBUTE_CONTENT_PAGE_NUMBER = "IssueContentPageNumber"
        const val ATTRIBUTE_PAGE_NUMBER = "IssuePageNumber"
        const val ATTRIBUTE_PAGE_TITLE = "IssuePageTitle"
        const val ATTRIBUTE_PAGE_CATEGORY = "IssuePageCategory"
        const val ATTRIBUTE_PAGE_ANALYTICS_ID = "PageAnalyticsID"
        const val ATTRIBUTE_PAGE_VIEW_DURATION = "PageViewDuration"
        const val ATTRIBUTE_ORGANIZATION = "Organization"
        const val ATTRIBUTE_PRODUCT = "Product"
        const val ATTRIBUTE_PRODUCT_TAG = "ProductTag"
        const val ATTRIBUTE_PRODUCT_NAME = "ProductName"

        /**
         * Event names. These strings end up in the logged data, so renaming one splits the history
         * of that event under two names.
         */
        const val EVENT_DID_OPEN_ISSUE = "Opened issue"
        const val EVENT_DID_NAVIGATE_TO_PAGE = "Did navigate to page"
        const val EVENT_DID_NAVIGATE_TO_PAGE_GRID_VIEW = "Did navigate to page grid view"
        const val EVENT_DID_OPEN_TOC_LIST = "Did open TOC list"
        const val EVENT_DID_CLOSE_TOC_LIST = "Did close TOC list"
        const val EVENT_DID_ROTATE_TO_ORIENTATION = "Did rotate to orientation"
        const val EVENT_DID_START_FILLING_CROSSWORD = "Did start filling crossword"
        const val EVENT_DID_DESTROY_READING_ACTIVITY = "Did destroy reading activity"
        const val EVENT_DID_OPEN_LINK = "Page did open link"
    }
}
