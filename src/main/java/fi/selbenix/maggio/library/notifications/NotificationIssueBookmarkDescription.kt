/*
 * Parses and validates the fields of an issue bookmark push. create wraps the private constructor
 * so that invalid data is logged and yields null instead of throwing.
 */
package fi.selbenix.maggio.library.notifications

import fi.selbenix.common.Log
import fi.selbenix.common.notifications.PushNotificationDataHandlerDataKeyProvider

class NotificationIssueBookmarkDescription private constructor(data: Map<String, String>) {
    val body: String
    val issueGuid: String
    val issuePage: String

    init {
        val body = data[KEY_BODY]
        val issueGuid = data[KEY_ISSUE_GUID]
        val issuePage = data[KEY_ISSUE_PAGE]

        // check throws IllegalStateException when any of the three keys is missing, and create
        // catches it.
        check(body != null && issueGuid != null && issuePage != null)

        this.body = body
        this.issueGuid = issueGuid
        this.issuePage = issuePage
    }

    /**
     * The same GUID and page always map to the same id.
     */
    fun getNotificationIdentifier(): Int = issueGuid.hashCode() xor issuePage.hashCode()

    companion object : PushNotificationDataHandlerDataKeyProvider {
        // task_id is listed for key matching but is neither required nor stored here.
        override val dataKeys: List<String> = listOf(KEY_BODY, KEY_ISSUE_GUID, KEY_ISSUE_PAGE, KEY_TASK_ID)

        const val KEY_BODY = "body"
        const val KEY_ISSUE_GUID = "issue-guid"
        const val KEY_ISSUE_PAGE = "issue-page"
        const val KEY_TASK_ID = "task_id"

        fun create(data: Map<String, String>): NotificationIssueBookmarkDescription? =
            try {
                NotificationIssueBookmarkDescription(data)
            } catch (e: Exception) {
                Log.error(e)
                null
            }
    }
}
