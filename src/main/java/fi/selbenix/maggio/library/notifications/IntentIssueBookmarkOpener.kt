/*
 * Reads an issue GUID and page from an intent's extras and hands them to an EditionBookmarkOpener.
 * The check method requires both strings, while the open method needs only the GUID.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Intent

internal class IntentIssueBookmarkOpener {
    private val editionBookmarkOpener: EditionBookmarkOpener = EditionBookmarkOpener()

    fun checkIssueBookmarkFromIntent(intent: Intent): Boolean {
        val bundle = intent.extras ?: return false
        return bundle.getString(NotificationIssueBookmarkDescription.KEY_ISSUE_GUID) != null &&
                bundle.getString(NotificationIssueBookmarkDescription.KEY_ISSUE_PAGE) != null
    }

    fun openIssueFromIntent(intent: Intent) {
        val bundle = intent.extras ?: return
        val edition = bundle.getString(NotificationIssueBookmarkDescription.KEY_ISSUE_GUID) ?: return
        val page = bundle.getString(NotificationIssueBookmarkDescription.KEY_ISSUE_PAGE)?.toInt()
        // A missing page falls back to page 1.
        editionBookmarkOpener.openIssue(edition, page ?: 1)
    }
}
