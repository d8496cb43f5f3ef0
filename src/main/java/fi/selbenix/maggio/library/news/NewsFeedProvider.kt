package fi.selbenix.maggio.library.news;

import kotlinx.coroutines.flow.Flow;

/**
 * Gives access to a news feed: the current feed, a Flow that signals updates, the source URL, and
 * triggers for preloading and refreshing.
 */
public interface NewsFeedProvider {
    NewsFeed getFeed();
    Flow getFeedUpdated();

    String getUrl();

    void preload();
    void update();
}
