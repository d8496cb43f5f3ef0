/*
 * Sends photo-gallery analytics events. The three public handlers differ only in event title, and
 * all go through sendGalleryEvent. It adds the navigation source, the gesture, every article
 * attribute and then the photo's own fields before writing the event to LibraryAnalytics.
 */
package fi.selbenix.maggio.library.news

import com.fasterxml.jackson.databind.ObjectMapper
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.model.NewsPhoto

/**
 * Adds the photo fields under a "photo." prefix, with required_by_html written as "1" or "0". Each
 * top-level analytics_data entry then goes under photo.analytics_data.<key>.
 */
private fun addPhotoAttributes(
    event: Event,
    photo: NewsPhoto,
): Event {
    var event = event
    event =
        event.withAttribute("photo.remote_url", photo.url)
            .withAttribute("photo.caption", photo.caption)
            .withAttribute("photo.local_name", photo.localName)
            .withAttribute("photo.publisher_remote_url", photo.publisherUrl)
            .withAttribute("photo.required_by_html", if (photo.requiredByHtml) "1" else "0")
    photo.analyticsData?.let { analyticsData ->
        val root: HashMap<*, *>? = ObjectMapper().readValue(analyticsData, HashMap::class.java)
        root?.entries?.forEach { entry ->
            (entry.key as? String)?.let { key ->
                event = event.withAttribute("photo.analytics_data.$key", entry.value)
            }
        }
    }
    return event
}

fun onGalleryClose(
    navigationSource: String,
    gesture: String,
    articleAttributes: Map<String, Any?>,
    photo: NewsPhoto,
) {
    sendGalleryEvent("Article: Close slideshow", navigationSource, gesture, articleAttributes, photo)
}

fun onGalleryOpen(
    navigationSource: String,
    gesture: String,
    articleAttributes: Map<String, Any?>,
    photo: NewsPhoto,
) {
    sendGalleryEvent("Article: Open slideshow", navigationSource, gesture, articleAttributes, photo)
}

fun onGalleryPhotoView(
    navigationSource: String,
    gesture: String,
    articleAttributes: Map<String, Any?>,
    photo: NewsPhoto,
) {
    sendGalleryEvent("Article: Slide view", navigationSource, gesture, articleAttributes, photo)
}

private fun sendGalleryEvent(
    title: String,
    navigationSource: String,
    gesture: String,
    articleAttributes: Map<String, Any?>,
    photo: NewsPhoto,
) {
    var event =
        Event.create(title)
            .withAttribute("NavigationSource", navigationSource)
            .withAttribute("Gesture", gesture)
    // Article attributes are added after NavigationSource and Gesture, and photo attributes are
    // added last.
    articleAttributes.forEach {
        event = event.withAttribute(it.key, it.value)
    }
    val eventWithPhotoAttributes = addPhotoAttributes(event, photo)
    LibraryAnalytics.write(eventWithPhotoAttributes)
}
