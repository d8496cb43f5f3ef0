package fi.selbenix.maggio.reader.rendering

import fi.selbenix.common.Orientation
import fi.selbenix.maggio.reader.model.Issue
import fi.selbenix.maggio.reader.model.Page

/**
 * A unit of page work that the RuleEngine orders by the pages in view and runs in the background.
 */
abstract class Operation(
    val issueID: String,
    val issue: Issue,
    val page: Page,
    val orientation: Orientation,
    val intraPagePriority: Int,
) : Runnable {

    /**
     * Volatile because cancel may run on a different thread from the one reading the flag. Once
     * set, it is never cleared.
     */
    @Volatile
    var isCancelled = false
        private set

    val pageIndex: Int
        get() = page.indexInIssue

    fun cancel() {
        isCancelled = true
    }
}
