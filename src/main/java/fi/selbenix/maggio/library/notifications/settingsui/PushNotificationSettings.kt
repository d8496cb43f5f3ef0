/*
 * Reads and writes push notification preferences stored on the user profile, checked against the
 * topics of a push configuration. A topic's state comes from the profile's override map when that
 * map holds its id, and otherwise from the topic's autoEnable default.
 */
package fi.selbenix.maggio.library.notifications.settingsui

import fi.selbenix.common.notifications.PushNotificationTopic
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.maggio.library.UserProfile

class PushNotificationSettings(
    private val userProfile: UserProfile,
    private val pushNotificationConfig: PushNotificationsConfiguration
) {

    private fun topicWithIdentifier(identifier: String): PushNotificationTopic? {
        return pushNotificationConfig.topics.find { it.id == identifier }
    }

    var areUserVisiblePushNotificationsEnabled: Boolean
        get() = userProfile.areUserVisiblePushNotificationsEnabled
        set(value) {
            userProfile.areUserVisiblePushNotificationsEnabled = value
        }

    fun isTopicEnabled(id: String): Boolean {
        // An id that the configuration does not list reports false, even if the override map holds
        // an entry for it.
        val topic = topicWithIdentifier(id) ?: return false
        val currentSelections = userProfile.pushTopicEnableOverrides
        // Example: with overrides {"news": false}, topic news with autoEnable true reports false;
        // with no entry or a null map it reports true.
        return currentSelections?.get(topic.id) ?: topic.autoEnable
    }

    fun setTopicEnabled(id: String, enabled: Boolean) {
        // The id is not checked against the configuration. The profile receives a new copied map
        // with one entry changed, and its own map is never mutated in place.
        val selections = userProfile.pushTopicEnableOverrides?.toMutableMap() ?: mutableMapOf()
        selections[id] = enabled
        userProfile.pushTopicEnableOverrides = selections
    }
}
