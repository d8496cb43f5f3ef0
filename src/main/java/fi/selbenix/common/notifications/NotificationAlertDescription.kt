/*
 * Turns a push payload's string map into an alert description. The private constructor reads four
 * keys, and its init check throws unless a title or body is present. create catches that throw,
 * logs it and returns null.
 */
package fi.selbenix.common.notifications

import fi.selbenix.common.Log

class NotificationAlertDescription private constructor(map: Map<String, String>) {

    companion object : PushNotificationDataHandlerDataKeyProvider {

        override val dataKeys: List<String> = listOf(
            "title",
            "body",
            "publisher-item-id",
            "external-browser-url"
        )

        fun create(data: Map<String, String>): NotificationAlertDescription? {
            var result: NotificationAlertDescription? = null
            try {
                result = NotificationAlertDescription(data)
            } catch (e: Exception) {
                Log.error(e)
            }
            return result
        }
    }

    val title: String? = map["title"]
    val body: String? = map["body"]
    val publisherItemId: String? = map["publisher-item-id"]
    val externalBrowserUrl: String? = map["external-browser-url"]

    init {
        check(title != null || body != null)
    }

    /**
     * Uses the hash of the item id first, then the title's hash, else 0, so two payloads with the
     * same item id share one identifier.
     */
    val notificationIdentifier
        get() = publisherItemId?.hashCode() ?: title?.hashCode() ?: 0
}
