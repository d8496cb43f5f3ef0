/*
 * Exposes a feed's current value, a Flow of updates, its url, and preload and update triggers.
 */
package fi.selbenix.maggio.library.news

import kotlinx.coroutines.flow.Flow

interface NewsFeedProvider {
    val feed: NewsFeed?
    val feedUpdated: Flow<NewsFeed?>

    val url: String

    fun preload()
    fun update()
}
