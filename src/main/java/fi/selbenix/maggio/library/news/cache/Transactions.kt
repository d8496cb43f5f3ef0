package fi.selbenix.maggio.library.news.cache

import android.database.sqlite.SQLiteDatabase

/**
 * Runs [block] in a transaction that is committed when the block returns and rolled back when it
 * throws.
 */
internal inline fun SQLiteDatabase.withTransaction(block: () -> Unit) {
    beginTransaction()
    try {
        block()
        // Only reached when the block returns, so a throw ends the transaction without committing.
        setTransactionSuccessful()
    } finally {
        endTransaction()
    }
}
