/*
 * Builds what the swiper view shows: the article list, table-of-contents entries and a map of feed
 * URLs to tab identifiers. The first swiperContent picks tab configurations, collects each
 * distinct feed URL, and loads each feed through NewsFeedProviderFactoryHolder. It then filters
 * each feed's articles with excludeArticlePolicy and groups them with
 * createDefaultSectionsFromItems to make TOC entries that point at 1-based article positions. In
 * sameArticleOnly mode only copies of the identified article are kept, deduplicated, with no TOC
 * entries and no content file path.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.CurrentTabListHolder
import fi.selbenix.maggio.library.model.TabConfiguration

/**
 * Content for Swiper View.
 */
fun swiperContent(
    userProfile: UserProfile,
    group: String?,
    otherGroup: String?,
    sameArticleOnly: Boolean,
    identification: NewsArticleIdentification? = null,
): ArticleSwiperContent {
    // A given group uses only that group's tabs; a null group concatenates the tabs of every
    // group.
    val tabs =
        if (group != null) {
            CurrentTabListHolder.tabsConfiguration[group] ?: arrayOf()
        } else {
            CurrentTabListHolder.tabsConfiguration.entries.map { it.value.toList() }.flatten().toTypedArray()
        }
    val configuration =
        if (tabs.isEmpty()) {
            // Fall back to the group's tabs, then to all tabs of the app config
            val groupTabs = userProfile.appConfig?.getTabsForGroup(group)?.toTypedArray()
            if (groupTabs.isNullOrEmpty()) {
                userProfile.appConfig?.tabConfigurations ?: arrayOf()
            } else {
                groupTabs
            }
        } else {
            tabs
        }

    // urls keeps the feeds in first-seen order, and configs maps each URL to its tab.
    val urls = ArrayList<String>()
    val configs = HashMap<String, TabConfiguration>()
    configuration.forEach {
        it.newsFeedConfig?.let { newsFeedConfig ->
            if (newsFeedConfig.url !in urls) urls.add(newsFeedConfig.url)
            // A URL shared by two tabs keeps the later tab here, and is added to urls once.
            configs[newsFeedConfig.url] = it
        }
    }

    val articles = mutableListOf<NewsArticle>()
    var contentFilePath: String? = null
    val entries = arrayListOf<TocViewEntry>()
    // Running count of articles from earlier feeds; entries store articlesCount + 1 as a 1-based
    // start. For example, after a first feed of 5 articles, the second feed's entry points to 6.
    var articlesCount = 0

    urls.forEach { url ->
        val tabConfig = configs[url]
        val mergeConfig = tabConfig?.newsFeedConfig?.mergeConfig
        val newsfeed = NewsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(url, mergeConfig)?.feed
        // If several feeds match group or otherGroup, the last one's contentFilePath wins.
        if (url == group || url == otherGroup) {
            if (!sameArticleOnly) {
                contentFilePath = newsfeed?.contentFilePath
            }
        }

        val list = newsfeed?.articles ?: listOf()
        val feedArticles = list.filter { !excludeArticlePolicy(it, sameArticleOnly, identification) }
        articles.addAll(feedArticles)

        // Sections are built from this feed's articles only, so each feed is counted once.
        val sections = createDefaultSectionsFromItems(feedArticles)
            ?: listOf()
        // The tab entry is level 0 and each titled section is level 1. For example, with sections
        // A (3 items) and B (2) starting from 0, the entries are tab at 1, A at 1 and B at 4, and
        // the count ends at 5.
        if (feedArticles.isNotEmpty() && !sameArticleOnly) {
            entries.add(TocViewEntry(tabConfig?.name ?: "", 0, articlesCount + 1))
            sections.forEach { section ->
                if (section.title.isNotEmpty()) {
                    entries.add(TocViewEntry(section.title, 1, articlesCount + 1))
                }
                articlesCount += section.articles.size
            }
        } else {
            // Empty feeds and sameArticleOnly mode add no entries, but the count still advances.
            articlesCount += feedArticles.size
        }
    }

    val filterArticles = if (sameArticleOnly) {
        val ids = HashSet<NewsArticleIdentification>()
        // HashSet.add returns false for a repeated identification, so only the first copy of each
        // article is kept.
        articles.filter { ids.add(NewsArticleIdentification(it)) }.toMutableList()
    } else {
        articles
    }

    val tabIdentifiers = configs.map { it.key to it.value.identifier }.toMap()
    return ArticleSwiperContent(filterArticles, entries, contentFilePath, tabIdentifiers)
}

/**
 * Passes along only the dynamic feed's articles; a missing feed gives an empty list.
 */
fun swiperContent(dynamicFeedContent: NewsArticleFragment.DynamicFeedContent): ArticleSwiperContent {
    val articles = dynamicFeedContent.feedProvider.feed?.articles?.toList() ?: listOf()
    return ArticleSwiperContent(articles)
}

/**
 * Groups consecutive items into sections by the articles' section titles.
 */
private fun createDefaultSectionsFromItems(items: List<NewsItem>?): List<NewsItemSection>? {
    if (items == null) {
        return null
    }
    val sections = mutableListOf<NewsItemSection>()
    val sectionItems = arrayListOf<NewsItem>()
    var sectionTitle: String? = null
    // A new section starts when an article's title differs from the current one. Items gathered
    // under a null or empty title are not flushed but join the next section. For example, a(null),
    // b("X"), c("Y") gives X=[a,b] and Y=[c]. Ads join the current section and other item types
    // are dropped.
    for (item in items) {
        when (item.itemType) {
            NewsItem.NewsItemType.ARTICLE -> {
                val article = item as NewsArticle
                if (sectionTitle != article.sectionTitle) {
                    if (!sectionTitle.isNullOrEmpty()) {
                        sections.add(NewsItemSection(sectionTitle, sectionItems.toList()))
                        sectionItems.clear()
                    }
                    sectionTitle = article.sectionTitle
                }
                sectionItems.add(item)
            }
            NewsItem.NewsItemType.AD -> sectionItems.add(item)
            else -> {}
        }
    }
    // Leftover items form the last section, titled "" if no title was ever seen.
    if (sectionItems.isNotEmpty()) {
        sections.add(NewsItemSection(sectionTitle ?: "", sectionItems.toList()))
    }
    return sections.toList()
}

/**
 * Returning true excludes the article. In sameArticleOnly mode, everything but the identified
 * article is excluded, so a null identification excludes all articles.
 */
private fun excludeArticlePolicy(article: NewsArticle, sameArticleOnly: Boolean, identification: NewsArticleIdentification? = null) =
    if (sameArticleOnly) {
        NewsArticleIdentification(article) != identification
    } else {
        article.swipeDisabled || article.externalBrowserUrl != null
    }
