package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventKeys
import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * Writes the opening of the app from a push notification; info is given for an article push.
 */
fun userDidTapAPushNotification(info: PushArticleTapInfo?) {
    val event = Event.create(LibraryEventKeys.EVENT_DID_OPEN_PAGE_THROUGH_PUSH)
    if (info != null) {
        // attributes is nullable. If it is null, the article attributes are dropped, but the event
        // is still written.
        event.attributes?.put(LibraryEventKeys.ATTRIBUTE_ARTICLE_ID, info.publisherItemId)
        event.attributes?.put("ArticleWasFound", info.wasFound)
    }
    LibraryAnalytics.write(event)
}
