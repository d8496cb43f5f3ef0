package fi.selbenix.editions.internal.provider

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Scopes
import fi.selbenix.editions.Edition
import fi.selbenix.editions.Page
import fi.selbenix.editions.Paginator
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Pages through a query's rows, pageSize rows at a time (all rows at once when it is 0). The
 * callback runs on the main thread; after invalidate every call fails.
 */
internal class PaginatorImpl(
    private val pageSize: Int,
    private val query: String,
    private val database: SQLiteDatabase,
    private val mutex: Mutex,
    private val databaseReaderFactory: (Cursor) -> Edition?,
) : Paginator {
    /**
     * Rows already read; grows by each page's full row count.
     */
    private var offset = 0
    private var isValid = true

    fun invalidate() {
        isValid = false
    }

    override fun next(callback: (Result<Page>) -> Unit) {
        Scopes.main.launch {
            val result = runCatching {
                // Checked on the main thread before any read, so an invalidated paginator fails
                // without touching the database.
                check(isValid) { "Paginator is invalidated" }
                val editions = withContext(CoroutineContexts.fs) {
                    // The shared mutex serializes this read with other holders of the same mutex.
                    mutex.withLock { readPage() }
                }
                Page(editions)
            }
            callback(result)
        }
    }

    private fun readPage(): List<Edition> {
        // SQLite treats a negative LIMIT as no limit, so pageSize 0 reads every row.
        val limit = if (pageSize > 0) pageSize else -1
        val cursor = database.rawQuery("$query LIMIT ? OFFSET ?", arrayOf(limit.toString(), offset.toString()))
        return cursor.use {
            // Counts every row, including rows the factory maps to null, so skipped rows are not
            // read again. A page can therefore hold fewer editions than pageSize.
            offset += cursor.count
            buildList {
                while (cursor.moveToNext()) {
                    databaseReaderFactory(cursor)?.let(::add)
                }
            }
        }
    }
}

/**
 * Stands for a catalogue that is not open: one empty page.
 */
internal class EmptyPaginator : Paginator {
    override fun next(callback: (Result<Page>) -> Unit) {
        callback(Result.success(Page(emptyList())))
    }
}
