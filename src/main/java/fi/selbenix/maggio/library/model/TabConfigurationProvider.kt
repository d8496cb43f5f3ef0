/*
 * Works out which tabs to show from the user profile's tab configurations. When a tabs list is
 * given, it restricts and reorders those configurations by that list and adds the special tabs it
 * names. It then drops news tabs whose feeds have no content. The result is recomputed on every
 * app config update and whenever a watched feed switches between having and lacking articles. The
 * weakly held listener is told only when the resulting array differs from the last one, and
 * currentNewsContentStatus records, per feed URL, both that a listener was registered and the last
 * known article state.
 */
package fi.selbenix.maggio.library.model

import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.NewsFeedProviderImpl
import java.lang.ref.WeakReference
import java.util.Arrays

/**
 * TabConfigurationProvider provides listening of the changes in tabs.
 *
 */
class TabConfigurationProvider(
    private val userProfile: UserProfile,
    private val updateListener: WeakReference<UpdateListener>,
    private val tabs: List<String>?
) : NewsFeedProviderImpl.NewsFeedUpdateListener {
    /**
     * Starts as null. Every update produces a non-null array, so the first update in init always
     * notifies the listener, even when the array is empty.
     */
    var currentTabConfigurations: Array<TabConfiguration>? = null
    /**
     * A key's presence means the feed URL is already observed. Its value is whether the feed last
     * had articles.
     */
    private val currentNewsContentStatus = HashMap<String, Boolean>()

    init {
        // The subscription is made before the first update, so each later app config emission
        // reruns the whole pipeline.
        userProfile.appConfigUpdated.subscribeBy { onAppConfigUpdated() }.ignoreDisposable()
        updateFromUserProfile()
    }

    /**
     * Output order follows the tabs list, not the input order. For example, tabs ["news",
     * "_settings_", "x"] with only a "news" configuration gives [news, settings]. With no tabs
     * list, the input is returned unchanged.
     */
    private fun addSpecialTabs(configurations: Array<TabConfiguration>?): Array<TabConfiguration>? {
        if (configurations == null) {
            return null
        }

        // If two configurations share an identifier, the later one wins.
        val configs = LinkedHashMap<String, TabConfiguration>()
        for (configuration in configurations) {
            configs[configuration.identifier] = configuration
        }

        // tabs without a configuration are kept only if they are special tabs
        val tabConfigurations = tabs?.mapNotNull { tabIdentifier ->
            (configs[tabIdentifier] ?: when (tabIdentifier) {
                "_downloads_" -> {
                    with(TabConfiguration()) {
                        identifier = "_downloads_"
                        title = null
                        this
                    }
                }
                "_bookmarks_" -> {
                    with(TabConfiguration()) {
                        identifier = "_bookmarks_"
                        title = null
                        this
                    }
                }
                "_settings_" -> {
                    with(TabConfiguration()) {
                        identifier = "_settings_"
                        title = null
                        this
                    }
                }
                else -> null
            })
        }?.toTypedArray()

        return tabConfigurations ?: configurations
    }

    private fun listenToChangesInNewsContent(configurations: Array<TabConfiguration>?) {
        configurations?.forEach { configuration ->
            if (configuration.isNewsTab && !currentNewsContentStatus.containsKey(configuration.newsFeedConfig!!.url)) {
                // The URL is recorded before registration, so each feed gets a listener at most
                // once across updates.
                currentNewsContentStatus[configuration.newsFeedConfig!!.url] = true

                // observe news feeds
                NewsFeedProviderFactoryHolder.factory
                    ?.let { factory -> configuration.newsFeedConfig!!.let { factory.getNewsFeedProvider(it) } }
                    ?.addListener(this)
            }
        }
    }

    private fun onAppConfigUpdated() {
        updateFromUserProfile()
    }

    private fun updateFromUserProfile() {
        // Without a tabs list every configuration is kept and special tabs are dropped.
        var newTabConfig = userProfile.tabConfigurationsFilteredWithTabGroups

        // This filter runs before addSpecialTabs, which then reorders by the same list.
        if (tabs != null) {
            // use only allowed
            newTabConfig = userProfile.tabConfigurationsFilteredWithTabGroups?.filter { tabs.contains(it.identifier) }?.toTypedArray()
        }

        newTabConfig = addSpecialTabs(newTabConfig)

        // observe news feeds
        listenToChangesInNewsContent(newTabConfig)

        // skip empty news content
        newTabConfig = newTabConfig?.filter { configuration ->
            if (configuration.isNewsTab) {
                val provider = NewsFeedProviderFactoryHolder.factory
                    ?.let { factory -> factory.getNewsFeedProvider(configuration.newsFeedConfig) }
                val newsFeed = provider?.feed
                // A feed with no asset and no visible items counts as empty. With no feed yet, the
                // tab is kept unless there is no provider at all.
                val noContent = newsFeed?.let{ it.asset == null && it.visibleItems.isNullOrEmpty() } ?: (provider == null)
                return@filter !noContent
            } else {
                return@filter true
            }
        }.orEmpty().toTypedArray()

        // The arrays are compared element by element, so repeated updates with equal contents stay
        // silent.
        if (!Arrays.equals(newTabConfig, currentTabConfigurations)) {
            currentTabConfigurations = newTabConfig
            updateListener.get()?.onTabConfigurationUpdated(newTabConfig)
        }
    }

    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        // An untracked URL yields null, which never equals a Boolean, so it always triggers a
        // recompute. A tracked URL triggers one only when article presence flips, for example from
        // true to false after the feed empties.
        if (currentNewsContentStatus.get(url) != !feed?.articles.isNullOrEmpty()) {
            currentNewsContentStatus[url] = !feed?.articles.isNullOrEmpty()
            updateFromUserProfile()
        }
    }

    /**
     * The listener receives the full filtered array, not a difference.
     */
    interface UpdateListener {
        /**
         * Called when the tab configurations change.
         *
         * @param tabConfigurations the tab configurations to show.
         */
        fun onTabConfigurationUpdated(tabConfigurations: Array<TabConfiguration>)
    }

}
