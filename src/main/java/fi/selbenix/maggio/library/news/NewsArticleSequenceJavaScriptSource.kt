/*
 * Hands app and navigation context to a JavaScript script, then pulls batches of news article
 * items from it. On construction, initJob starts in the given scope. It builds an InitContext from
 * the tab config, the section feed JSON read from disk and a navigation source label, stores it as
 * JSON under "init_context" in the runtime, and evaluates the script. nextBatch waits for that
 * job, calls the script's nextBatch() and parses the returned JSON string into batch items. A
 * failed call or a non-string result is logged and gives an empty list.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.ui.NavigationSource

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

public class NewsArticleSequenceJavaScriptSource(
    val asjs: String,
    val config: AppConfig,
    val javaScriptRuntimeWrapper: JavaScriptRuntimeWrapper,
    val navigationSource: NavigationSource,
    publisherId: String,
    contentHash: String?,
    val sectionFeedUrl: String?,
    val sectionFeedJsonPath: String?,
    val sectionFeedArticleIndex: Int?,
    val analyticsContext: Map<String, Any>,
    scope: CoroutineScope,
    shouldDisableSwiper: Boolean
) : NewsArticleSequenceSource {

    /**
     * Only the tab parts of AppConfig reach the script, and tabGroups is a var so it can be
     * cleared below.
     */
    class ASJSAppConfig(
        @SerializedName("tab_groups")
        public var tabGroups: Array<TabGroupConfig>?,
        @SerializedName("tabs_configuration")
        public var tabConfigurations: Array<TabConfiguration>
    )

    val initJob: Job = scope.launch {
        val asjsConfig = ASJSAppConfig(
            tabGroups = config.tabGroups,
            tabConfigurations = config.tabConfigurations
        )

        /**
         * With the swiper disabled, tabGroups is null, so Gson's default null handling leaves
         * tab_groups out of the JSON entirely.
         */
        if (shouldDisableSwiper) {
            asjsConfig.tabGroups = null
        }

        /**
         * The disk read runs on the fs context. A null sectionFeedJsonPath leaves sectionFeedJson
         * null instead of reading anything.
         */
        val initContext = withContext(CoroutineContexts.fs) {
            val sectionFeedJson = sectionFeedJsonPath?.let { path ->
                Helpers.loadStringFromDisk(File(path))
            }

            // SectionFront and SectionMenu both map to "section_front". Article is matched by
            // type, the other cases by identity.
            val source = when (navigationSource) {
                is NavigationSource.Article -> "article"
                is NavigationSource.SectionFront,
                NavigationSource.SectionMenu -> "section_front"
                NavigationSource.PushNotification -> "push_notification"
                NavigationSource.UniversalLink -> "universal_link"
            }

            InitContext(
                appConfig = asjsConfig,
                publisherID = publisherId,
                contentHash = contentHash,
                navigationSource = source,
                sectionFeedUrl = sectionFeedUrl,
                sectionFeedJson = sectionFeedJson,
                sectionFeedArticleIndex = sectionFeedArticleIndex,
                analyticsContext = analyticsContext
            )
        }

        /**
         * The context object is set before the script is evaluated so that the script can read
         * init_context while it loads.
         */
        javaScriptRuntimeWrapper.setJSContextObject(initContext.asJSON, "init_context")
        try {
            javaScriptRuntimeWrapper.evaluateScript(asjs)
        } catch (e: Throwable) {
            Log.error("Error initializing ASJS: $e")
            RichieErrorReporting.sendErrorReport("ASJS: Initialization failed", null, mapOf("error" to e))
        }
    }

    override suspend fun nextBatch(): List<NewsArticleBatchItem> {
        return withContext(CoroutineContexts.network) {
            // Waiting here ensures nextBatch() is never evaluated before the script and its
            // context have been loaded.
            initJob.join()

            val result = try {
                javaScriptRuntimeWrapper.evaluateScript("nextBatch()")
            } catch (e: Throwable) {
                Log.error("Error from ASJS: $e")
                return@withContext emptyList()
            }

            // The script must return a JSON array string; for example "[]" parses to an empty
            // list. Any other value is reported and gives an empty list.
            if (result is String) {
                val type = object : TypeToken<ArrayList<NewsArticleBatchItem>>(){}.type
                return@withContext Gson().fromJson<ArrayList<NewsArticleBatchItem>>(result, type)
            } else {
                Log.error("Invalid ASJS return type: $result")
                RichieErrorReporting.sendErrorReport(
                    "ASJS: nextBatch returned invalid value",
                    "Context",
                    mapOf("result" to result)
                )
                return@withContext emptyList()
            }
        }
    }

    /**
     * Shape of the object exposed to the script as init_context, with its snake_case keys set by
     * SerializedName.
     */
    data class InitContext(
        @SerializedName("app_config")
        val appConfig: ASJSAppConfig,
        @SerializedName("publisher_id")
        val publisherID: String,
        @SerializedName("content_hash")
        val contentHash: String?,
        @SerializedName("navigation_source")
        val navigationSource: String,
        @SerializedName("section_feed_url")
        val sectionFeedUrl: String?,
        @SerializedName("section_feed_json")
        val sectionFeedJson: String?,
        @SerializedName("section_feed_article_index")
        val sectionFeedArticleIndex: Int?,
        @SerializedName("analytics_context")
        @JsonAdapter(AnalyticsSerializer::class)
        val analyticsContext: Map<String, Any>,
    ) {
        /**
         * Serialized anew on each access, with analyticsContext written through
         * AnalyticsSerializer.
         */
        val asJSON: String
            get() = Gson().toJson(this)
    }
}
