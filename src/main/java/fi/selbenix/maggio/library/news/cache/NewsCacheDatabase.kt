package fi.selbenix.maggio.library.news.cache

import android.database.Cursor

import android.database.CursorWindow
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement

import java.io.File

/**
 * Owns one connection, either to a file or to a private in-memory database that is lost when the
 * connection closes.
 */
class NewsCacheDatabase(location: Location) {
    val database: SQLiteDatabase
    /**
     * Compiled statements are kept per SQL text, so every caller of the same SQL gets the same
     * statement object back.
     */
    private val statementCache: MutableMap<String, SQLiteStatement> = mutableMapOf()
    private val databaseFile = (location as? Location.DatabaseFile)?.file

    sealed interface Location {
        data object Memory : Location
        data class DatabaseFile(val file: File) : Location
    }

    init {
        val path = when (location) {
            is Location.DatabaseFile -> location.file.absolutePath
            Location.Memory -> ":memory:"
        }
        // Open for reading and writing, creating the database if it doesn't exist.
        database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE or SQLiteDatabase.CREATE_IF_NECESSARY)
    }

    fun create() {
        // FK support is only enabled per connection, so it needs to be enabled every time the database is opened.
        // Additionally, creating all of these inside a transaction means that the whole creation
        // step will either succeed or fail as a whole.
        database.execSQL(SqlStatements.enableForeignKeys)
        database.withTransaction {
            database.execSQL(SqlStatements.articleTableDefinition)
            database.execSQL(SqlStatements.articleOfflineTableDefinition)
            database.execSQL(SqlStatements.articleOfflineArticleIdIndexDefinition)

            database.execSQL(SqlStatements.assetTableDefinition)
            database.execSQL(SqlStatements.articleToAssetTableDefinition)
            database.execSQL(SqlStatements.articleToAssetUrlIndexDefinition)
            database.execSQL(SqlStatements.articleToAssetArticleIdIndexDefinition)
        }
    }

    /**
     * Runs [statement], moves the cursor to the first row and passes it to [block].
     */
    inline fun <T> cursor(statement: String, selectionArgs: Array<String>, block: (Cursor) -> T): T {
        val cursor = database.rawQuery(statement, selectionArgs)
        if (cursor is SQLiteCursor) {
            // Only SQLiteCursor gets the larger window: 16 * 1024 * 1024 bytes, which is 16 MiB.
            cursor.window = CursorWindow("NewsCacheWindow", 16 * 1024 * 1024)
        }
        // Point to the first row right away.
        cursor.moveToNext()
        val t = block(cursor)
        cursor.close()
        return t
    }

    /**
     * Returns null for an in-memory database because there is no file to measure.
     */
    fun getFileSize(): Long? = databaseFile?.length()

    fun statement(statement: String): SQLiteStatement {
        val sqLiteStatement = statementCache.getOrPut(statement) {
            database.compileStatement(statement)
        }
        // Bindings from the previous use of this cached statement are cleared, so stale arguments
        // are never carried over.
        sqLiteStatement.clearBindings()
        return sqLiteStatement
    }

    fun transaction(block: (SQLiteDatabase) -> Unit) {
        database.withTransaction {
            block(database)
        }
    }

    fun vacuum() {
        // SQLite refuses VACUUM inside a transaction, so this must not be called from
        // transaction().
        database.execSQL("VACUUM")
    }
}
