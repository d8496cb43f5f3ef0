/*
 * Keeps one news feed in memory and on disk. The cache file holds a JSON map of the raw response
 * body and its ETag, and a sibling file holds the transformed feed text. load reads these on
 * fsExecutor and then posts completion to a caller-given executor; save updates memory and both
 * files on the calling thread. Both paths write the shared fields cachedFeed and
 * cachedResponseEtag.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log

import java.io.File
import java.util.concurrent.Executor

class NewsFeedCache(private val feedUrl: String,
                             private val cacheFilePath: String,
                             private val fsExecutor: Executor,
                             private val feedTransformer: FeedTransformer?,
                             private val feedId: String?) {
    /**
     * Stays null until load or save sets it, and is also null when the stored map has no ETag.
     */
    var cachedResponseEtag: String? = null
    var cachedFeed: NewsFeed? = null

    /**
     * After the read attempt, completion is posted to callbackExecutor even when nothing loaded or
     * an exception was caught, so callers must check cachedFeed for the result.
     */
    fun load(callbackExecutor: Executor, completion: () -> Unit) {
        this.fsExecutor.execute {
            Helpers.loadStringFromDisk(File(this.cacheFilePath))?.let { feedStringFromCache ->
                try {
                    // Reads the map written by save. A malformed file throws here and is caught
                    // below, leaving both fields as they were.
                    val feedHashMapFromCache = Gson().fromJson(feedStringFromCache, HashMap::class.java) as HashMap<String, Any>
                    // The ETag is read first. The body then goes through feedTransformer if there
                    // is one, and the raw body is kept if transform returns null.
                    this.cachedResponseEtag = feedHashMapFromCache[RESPONSE_ETAG_KEY] as String?
                    var responseString: String? = feedHashMapFromCache[RESPONSE_BODY_KEY] as String?
                    responseString?.also { feedString ->
                        this.feedTransformer?.also { feedTransformer ->
                            responseString = feedTransformer.transform(feedString, feedId) ?: feedString
                        }
                    }
                    // The transformed file is rewritten on every load, so it matches the current
                    // transformer output.
                    val transformedFile = File(transformedFilePath())
                    responseString?.also { feedFileString ->
                        if (!Helpers.saveStringToDisk(transformedFile, feedFileString))  {
                            Log.debug("Error saving feed transformed file")
                        }
                    }
                    // The copy points url and contentFilePath at this cache's feed URL and
                    // transformed file, whatever the JSON held.
                    this.cachedFeed = NewsFeedParser.parseNewsFeed(responseString).copy(
                        url = this.feedUrl,
                        contentFilePath = transformedFile.absolutePath
                    )
                } catch (e: Exception) {
                    Log.warn(e.toString())
                }
            }

            callbackExecutor.execute {
                completion()
            }
        }
    }

    /**
     * For example, a cacheFilePath of feeds/a.json gives feeds/a.json-transformed.
     */
    private fun transformedFilePath() = "${cacheFilePath}-transformed"

    /**
     * The in-memory fields are set before any disk write, so they hold the new feed even if both
     * writes fail; write failures are only logged.
     */
    fun save(
        feed: NewsFeed,
        responseString: String,
        transformedString: String,
        cachedResponseEtag: String?
    ): NewsFeed {
        val transformedFile = File(transformedFilePath())
        val updatedCachedFeed = feed.copy(
            url = this.feedUrl,
            contentFilePath = transformedFile.absolutePath
        )

        // Cache values in memory
        this.cachedFeed = updatedCachedFeed

        // Save etag in memory
        this.cachedResponseEtag = cachedResponseEtag

        // Save in filesystem
        val dataToSave = mapOf(
            RESPONSE_BODY_KEY to responseString,
            RESPONSE_ETAG_KEY to cachedResponseEtag
        )
        // Uses the same two keys that load reads back.
        val dataToSaveString = Gson().toJson(dataToSave, HashMap::class.java)

        val cacheFile = File(this.cacheFilePath)
        // The transformed file lands in this same directory, since its path only appends a suffix.
        cacheFile.parentFile?.mkdirs()

        // Save original file and transformed feed
        if (!Helpers.saveStringToDisk(cacheFile, dataToSaveString)) {
            Log.debug("Error saving feed cache file")
        }

        if (!Helpers.saveStringToDisk(transformedFile, transformedString)) {
            Log.debug("Error saving feed transformed file")
        }

        return updatedCachedFeed
    }

    companion object {
        private const val RESPONSE_BODY_KEY = "response_key"
        private const val RESPONSE_ETAG_KEY = "etag_key"
    }
}
