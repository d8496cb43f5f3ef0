/*
 * Builds push notification analytics events and writes them through LibraryAnalytics: a master
 * switch change, a single topic switch change, and a subscription status carrying the token and
 * subscribed topics. The event names and attribute keys are the constants declared first. Each
 * function creates one event, adds its attributes and writes it at once.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics

const val PUSH_NOTIFICATIONS_MASTER_SWITCH_CHANGED = "Push notifications: master switch changed"
const val PUSH_NOTIFICATIONS_TOPIC_SWITCH_CHANGED = "Push notifications: topic switch changed"
const val PUSH_NOTIFICATIONS_SUBSCRIPTION_STATUS = "Push notifications: subscription status"

const val PUSH_NOTIFICATION_TOKEN = "PushNotificationToken"
const val PUSH_NOTIFICATION_SUBSCRIBED_TOPICS = "PushNotificationSubscribedTopics"
const val PUSH_NOTIFICATION_TOPIC_ID = "PushNotificationTopicID"
const val PUSH_NOTIFICATION_TOPIC_STATE = "PushNotificationTopicState"
const val PUSH_NOTIFICATION_MASTER_STATE = "PushNotificationMasterState"

fun onMasterSwitchChange(newState: Boolean) {
    val event = Event.create(PUSH_NOTIFICATIONS_MASTER_SWITCH_CHANGED)
        .withAttribute(PUSH_NOTIFICATION_MASTER_STATE, newState)
    LibraryAnalytics.write(event)
}

fun onTopicDidChangeSelection(topicId: String, newState: Boolean) {
    val event = Event.create(PUSH_NOTIFICATIONS_TOPIC_SWITCH_CHANGED)
        .withAttribute(PUSH_NOTIFICATION_TOPIC_ID, topicId)
        .withAttribute(PUSH_NOTIFICATION_TOPIC_STATE, newState)
    LibraryAnalytics.write(event)
}

fun sendNotificationsSubscriptionStatus(notificationToken: String, subscribedTopics: Array<String>?) {
    val event = Event.create(PUSH_NOTIFICATIONS_SUBSCRIPTION_STATUS)
        .withAttribute(PUSH_NOTIFICATION_TOKEN, notificationToken)
        .withAttribute(PUSH_NOTIFICATION_SUBSCRIBED_TOPICS, topicsToString(subscribedTopics))

    LibraryAnalytics.write(event)
}

/**
 * Makes one order-independent string: null or empty gives an empty string, otherwise a sorted copy
 * is joined with joinToString's default ", " separator, so ["b", "a"] becomes "a, b".
 */
private fun topicsToString(topics: Array<String>?): String {
    var sortedArr = topics ?: return ""
    if (sortedArr.isEmpty()) {
        return ""
    }

    // Sorting the clone leaves the caller's array in its original order.
    sortedArr = sortedArr.clone()
    if (sortedArr.size > 1) {
        sortedArr.sort()
    }
    return sortedArr.joinToString()
}
