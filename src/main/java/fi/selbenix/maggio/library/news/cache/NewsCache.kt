/*
 * Keeps news article blobs and their assets in a SQL database, keyed by publisher id and content
 * hash, and runs every public suspend method on `context`, which by default is a single-thread
 * dispatcher. Saving an article for offline use writes the blob and an offline row tied to a
 * section feed URL, and saving an asset writes the asset plus a mapping row to its article. Reads
 * return null when a row is missing or a column can't be read. The cleanup methods remove rows by
 * section, orphan status or everything. `vacuumNewsCache` runs a vacuum at most once per 24 hours,
 * tracked in preferences.
 */
package fi.selbenix.maggio.library.news.cache

import android.annotation.SuppressLint
import fi.selbenix.common.IntSize
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.extensions.stringWithoutQuery
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import java.net.URL
import java.util.Date
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.asCoroutineDispatcher
import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.getDate
import fi.selbenix.common.putDate
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.extensions.editAndApply
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.Provider
import java.util.concurrent.TimeUnit

/**
 * Lint flags `getColumnIndex` results passed straight to cursor getters; this silences that for
 * the whole class.
 */
@SuppressLint("Range")
class NewsCache(
    internal val database: NewsCacheDatabase = NewsCacheDatabase(NewsCacheDatabase.Location.Memory),
    private val context: CoroutineContext = Executors.newSingleThreadExecutor().asCoroutineDispatcher(),
    private val clock: () -> Date = { Date() },
) {
    // As a data class, its `equals` compares `data` by array identity, not contents; the same
    // holds for `CachedAsset`.
    data class CachedArticle(
        val id: NewsArticleIdentification,
        val data: ByteArray,
    )

    data class CachedAsset(
        val data: ByteArray,
        val contentType: String,
        val size: IntSize?,
    )

    // With a content hash, only that exact version is read; without one, the newest stored hash is
    // resolved first, so the result may carry a different id than the one passed in.
    suspend fun readArticle(id: NewsArticleIdentification) =
        withOuterScopeContext(context) {
            val contentHash = id.contentHash
            if (contentHash != null) {
                database.cursor(SqlStatements.articleReadSql, arrayOf(id.publisherId, contentHash)) {
                    CachedArticle(
                        id = id,
                        data = try {
                            // A failed or null blob read makes the cursor lambda return null, so
                            // the article counts as absent rather than empty.
                            it.getBlob(it.getColumnIndex("article_feed_article"))
                        } catch (e: Throwable) {
                            null
                        } ?: return@cursor null,
                    )
                }
            } else {
                // Already on `context`, so the private overload runs without switching again.
                readArticle(id.publisherId)
            }
        }

    // Looks up the content hash of the newest stored version of the article.
    private suspend fun readArticle(publisherId: String): CachedArticle? {
        val contentHash = database.statement(SqlStatements.articleLatestVersionContentHashReadSql).run {
            bindString(1, publisherId)
            // On Android, `simpleQueryForString` throws when the query yields no row; catching it
            // turns "no stored version" into null.
            try {
                simpleQueryForString()
            } catch (e: Throwable) {
                null
            }
        } ?: return null

        // The rebuilt id always has a hash, so this takes the hash branch and can't recurse again.
        return readArticle(NewsArticleIdentification(publisherId, contentHash))
    }

    // Not wrapped in `context`; callers must already be on it. A null hash is stored as an empty
    // string, the same convention every write here uses, so rows written by different methods line
    // up.
    private fun addOfflineRow(id: NewsArticleIdentification, sectionFeedUrl: URL) {
        database.statement(SqlStatements.articleOfflineInsertSql).run {
            bindString(1, id.publisherId)
            bindString(2, id.contentHash ?: "")
            bindString(3, sectionFeedUrl.toString())
            execute()
        }
    }

    // Integer division truncates, e.g. 1_700_000_123_456 ms gives 1_700_000_123 s.
    internal val nowSeconds
        get() = clock().time / 1_000

    suspend fun asset(url: URL) = withOuterScopeContext(context) {
        try {
            // Matches the full URL including its query string; any error in the query or the
            // column reads yields null.
            database.cursor(SqlStatements.assetReadSql, arrayOf(url.toString())) {
                val data = it.getBlob(it.getColumnIndex("data"))
                val contentType = it.getString(it.getColumnIndex("content_type"))
                val width = try {
                    it.getColumnIndex("width").let { i -> if (it.isNull(i)) null else it.getInt(i) }
                } catch (e: Throwable) {
                    null
                }
                val height = try {
                    it.getColumnIndex("height").let { i -> if (it.isNull(i)) null else it.getInt(i) }
                } catch (e: Throwable) {
                    null
                }
                CachedAsset(
                    data = data,
                    contentType = contentType,
                    size = if (width != null && height != null) {
                        IntSize(
                            width = width,
                            height = height,
                        )
                    } else null
                )
            }
        } catch (e: Throwable) {
            null
        }
    }

    suspend fun containsArticle(id: NewsArticleIdentification) = withOuterScopeContext(context) {
        // Nests inside the same `context`; an article whose blob can't be read is reported as not
        // contained.
        readArticle(id) != null
    }

    // Not dispatched to `context`, so it runs on the caller's thread.
    fun create() =
        database.create()

    suspend fun deleteAll() = withOuterScopeContext(context) {
        // All four tables are cleared in one transaction, so a failure part way leaves none of
        // them emptied.
        database.transaction { db ->
            db.execSQL("DELETE FROM article_to_asset")
            db.execSQL("DELETE FROM article_offline")
            db.execSQL("DELETE FROM asset")
            db.execSQL("DELETE FROM article")
        }
    }

    suspend fun deleteOrphanedArticles() = withOuterScopeContext(context) {
        database.transaction { db ->
            database.statement(SqlStatements.articleDeleteOrphanedSql).run {
                // The current time in seconds is the only input the orphan query gets.
                bindLong(1, nowSeconds)
                execute()
            }
            // Runs after the article deletion in the same transaction, so the asset query sees the
            // articles just removed.
            db.execSQL(SqlStatements.deleteOrphanedAssetsSql)
        }
    }

    // Loads the URLs still in use into a scratch table, filters against it and drops it, all in
    // one transaction. With an empty collection the filter runs against an empty table.
    suspend fun deleteUnknownSectionReferences(newsFeedUrls: Collection<URL>) = withOuterScopeContext(context) {
        database.transaction { db ->
            db.execSQL(SqlStatements.sectionFeedUrlTableDefinition)
            database.statement(SqlStatements.sectionFeedUrlsInsertSql).apply {
                newsFeedUrls.forEach { url ->
                    clearBindings()
                    bindString(1, url.toString())
                    execute()
                }
            }
            db.execSQL(SqlStatements.sectionFeedUrlFilterSql)
            db.execSQL(SqlStatements.sectionFeedUrlsTableDrop)
        }
    }

    // Read on the caller's thread, not on `context`.
    val fileSize: Long?
        get() = database.getFileSize()

    suspend fun keepArticleForOffline(id: NewsArticleIdentification, sectionFeedUrl: URL, data: ByteArray) = withOuterScopeContext(context) {
        // The blob save and the offline row are two separate statements, not one transaction.
        database.statement(SqlStatements.articleSaveSql).run {
            bindString(1, id.publisherId)
            bindString(2, id.contentHash ?: "")
            bindLong(3, nowSeconds)
            bindBlob(4, data)
            execute()
        }

        addOfflineRow(id, sectionFeedUrl)
    }

    suspend fun largestAssetIgnoringQueryParameters(url: URL) = withOuterScopeContext(context) {
        // Matches on the URL with its query removed, so stored variants such as `?w=320` and
        // `?w=1280` compete for the same key. Unlike `asset`, errors here are not caught and reach
        // the caller.
        database.cursor(SqlStatements.assetReadLargestSql, arrayOf(url.stringWithoutQuery())) {
            val data = it.getBlob(it.getColumnIndex("data"))
            val contentType = it.getString(it.getColumnIndex("content_type"))
            val width = try {
                it.getColumnIndex("width").let { i -> if (it.isNull(i)) null else it.getInt(i) }
            } catch (e: Throwable) {
                null
            }
            val height = try {
                it.getColumnIndex("height").let { i -> if (it.isNull(i)) null else it.getInt(i) }
            } catch (e: Throwable) {
                null
            }
            CachedAsset(
                data = data,
                contentType = contentType,
                size = if (width != null && height != null) {
                    IntSize(
                        width = width,
                        height = height,
                    )
                } else null
            )
        }
    }

    suspend fun markArticleForOffline(id: NewsArticleIdentification, sectionFeedUrl: URL) = withOuterScopeContext(context) {
        // Adds the offline link, then refreshes the save time of the stored article without
        // rewriting its blob.
        addOfflineRow(id, sectionFeedUrl)

        database.statement(SqlStatements.articleUpdateSaveTimeSql).run {
            bindLong(1, nowSeconds)
            bindString(2, id.publisherId)
            bindString(3, id.contentHash ?: "")
            execute()
        }
    }

    suspend fun saveAsset(
        articleIdentification: NewsArticleIdentification,
        url: URL,
        contentType: String,
        size: IntSize?,
        data: ByteArray,
    ) = withOuterScopeContext(context) {
        // The asset and its mapping row are written together or not at all.
        database.transaction {
            val urlString = url.toString()
            val strippedUrlString = url.stringWithoutQuery()

            database.statement(SqlStatements.assetInsertSql).run {
                bindString(1, urlString)
                // The stripped form is what `largestAssetIgnoringQueryParameters` searches on,
                // while `asset` uses the full URL bound just above.
                bindString(2, strippedUrlString)
                bindString(3, contentType)
                if (size != null) {
                    bindLong(4, size.width.toLong())
                    bindLong(5, size.height.toLong())
                } else {
                    bindNull(4)
                    bindNull(5)
                }
                bindBlob(6, data)
                execute()
            }

            database.statement(SqlStatements.assetMappingInsertSql).run {
                bindString(1, articleIdentification.publisherId)
                bindString(2, articleIdentification.contentHash ?: "")
                // The mapping refers to the full URL, not the stripped one.
                bindString(3, urlString)
                execute()
            }
        }
    }

    suspend fun unmarkOffline(sectionFeedUrl: URL, articlesNotIn: Collection<NewsArticleIdentification>) = withOuterScopeContext(context) {
        // Fills a scratch table with the ids given in `articlesNotIn`, runs the unmark statement
        // for `sectionFeedUrl` against it, then drops the table, all in one transaction.
        database.transaction { db ->
            db.execSQL(SqlStatements.sectionFeedIdsTableDefinition)

            database
                .statement(SqlStatements.sectionFeedIdsInsertSql).apply {
                    articlesNotIn.forEach { id ->
                        clearBindings()
                        bindString(1, id.publisherId)
                        bindString(2, id.contentHash ?: "")
                        execute()
                    }
                }

            database
                .statement(SqlStatements.articleUnmarkOfflineSql).run {
                    bindString(1, sectionFeedUrl.toString())
                    execute()
                }

            db.execSQL(SqlStatements.sectionFeedIdsTableDropSql)
        }
    }

    suspend fun vacuum() = withOuterScopeContext(context) {
        database.vacuum()
    }
}

/**
 * Vacuums the news cache in the background if [preferences] indicate that it hasn't been done in a day.
 */
internal fun vacuumNewsCache(preferences: SharedPreferences) {
    val key = "lastvacuumcachedate"
    val lastVacuumTimestamp = preferences.getDate(key)
    // With no stored date the last time counts as 0, so the first call always vacuums. A vacuum
    // stored 23 hours ago is skipped, and one stored 25 hours ago runs again.
    val shouldVacuum = (Date().time - (lastVacuumTimestamp?.time ?: 0)) > TimeUnit.HOURS.toMillis(24)
    if (shouldVacuum) {
        Log.debug { "Vacuuming news cache" }
        // The date is saved before the vacuum is launched, so a vacuum that fails still isn't
        // retried for 24 hours.
        preferences.editAndApply {
            putDate(key, Date())
        }
        Scopes.main.launchWithOuterScope {
            val cache = try {
                // If the cache can't be obtained, the error is logged and the vacuum is skipped.
                Provider.asyncSingle { newsCache.single }.valueOrThrow()
            } catch (throwable: Throwable) {
                Log.warn(throwable)
                null
            }
            cache?.value?.vacuum()
        }
    } else {
        Log.debug { "Last vacuum date is less than 24 hours ago: $lastVacuumTimestamp" }
    }
}

/**
 * The longer side of the display in pixels, as a square, so that an image kept for offline use
 * fits the screen in either orientation.
 */
fun maxScreenSizeForNewsCache(context: Context): IntSize =
    Helpers.getDisplayResolution(context).let { maxOf(it.width, it.height) }.let { IntSize(it, it) }
