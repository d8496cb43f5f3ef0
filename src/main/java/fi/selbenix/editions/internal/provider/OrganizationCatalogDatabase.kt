/*
 * Wraps one organization's SQLite catalog file, reading key/value rows from its meta table and
 * applying SQL diffs to it inside a transaction. The public calls open the database on demand
 * through the shared db field and close it when they finish. metadataWithDBOpen and
 * validateDiffPreconditions expect the caller to have opened it first. applyDiff checks the diff
 * header's hash against the stored issues_hash before running any statement. Failures are logged
 * or reported through the error reporter rather than thrown.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor
import android.text.TextUtils
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import android.database.sqlite.SQLiteDatabase
import java.io.File
import org.json.JSONObject

class OrganizationCatalogDatabase(val organization: String, val file: File) {
    /**
     * Null whenever the database is closed or failed to open; only open() and close() change it.
     */
    private var db: SQLiteDatabase? = null

    val path: String
        get() = file.absolutePath

    data class MetaData(
        val issuesHash: String,
        val generation: String,
        val previousIssuesHash: String?
    )

    /**
     * Scans every meta row using column 0 as key and column 1 as value; unknown keys are ignored
     * and a repeated key keeps its last value. For example rows (issues_hash, abc) and
     * (generation, 7) give MetaData(abc, 7, null), while a missing issues_hash or generation gives
     * null.
     */
    private fun metadataWithDBOpen(): MetaData? {
        var issueHash: String? = null
        var generation: String? = null
        var previousHash: String? = null
        var cursor: Cursor? = null
        try {
            val db = db ?: return null
            cursor = db.rawQuery("SELECT * FROM meta", null) ?: return null
            while (cursor.moveToNext()) {
                when (cursor.getString(0)) {
                    "issues_hash" -> issueHash = cursor.getString(1)
                    "generation" -> generation = cursor.getString(1)
                    "previous_issues_hash" -> previousHash = cursor.getString(1)
                }
            }
        } catch (e: Exception) {
            // Values read before the failure still count in the check below.
            Log.error("Getting metadata from $organization: ${e.localizedMessage}")
        } finally {
            cursor?.close()
        }
        return if (issueHash != null && generation != null) {
            MetaData(issueHash, generation, previousHash).also {
                Log.info("Metadata for $organization is $issueHash")
            }
        } else null
    }

    private fun open() {
        // Repeated calls reuse the handle that is already open.
        if (db != null) return
        try {
            db = SQLiteDatabase.openDatabase(path, null, 2)
        } catch (e: Exception) {
            // Opening failed; db stays null and callers skip their work
        }
    }

    private fun close() {
        db?.close()
        // Clearing the field lets the next open() create a fresh handle.
        db = null
    }

    // The first diff line is a JSON header naming the hash the diff must be applied on top of
    private fun validateDiffPreconditions(firstLine: String?): Boolean {
        if (firstLine != null) {
            // Without the prefix the whole line is parsed as JSON; a line that isn't JSON or lacks
            // previous_issues_hash lands in the catch and rejects the diff.
            val jsonData = firstLine.removePrefix("-- richie-sqlite-diff-merged: ")
            try {
                val requiredHash = JSONObject(jsonData).getString("previous_issues_hash")
                // Reads through the shared handle, so the database must already be open here.
                val metadata: MetaData? = metadataWithDBOpen()
                when {
                    metadata != null -> {
                        if (metadata.issuesHash != requiredHash) {
                            RichieErrorReporting.sendErrorReport(
                                "Unable to apply diff",
                                "Catalog DB hash doesn't match",
                                mapOf("DIFF_INFO" to firstLine)
                            )
                            return false
                        }
                    }
                    else -> {
                        RichieErrorReporting.sendErrorReport(
                            "Unable to apply diff",
                            "Can't read metadata from catalog DB",
                            mapOf("DIFF_INFO" to firstLine)
                        )
                        return false
                    }
                }
            } catch (e: Exception) {
                RichieErrorReporting.sendErrorReport(
                    "Unable to apply diff",
                    "Catalog diff head can't be parsed",
                    mapOf("DIFF_INFO" to firstLine)
                )
                return false
            }
        }
        return true
    }

    /**
     * Returns true when the diff was applied or was empty, and false when the header check fails
     * or any statement throws.
     */
    fun applyDiff(sql: String): Boolean {
        var result = true
        open()
        if (TextUtils.isEmpty(sql)) return true
        // A header carrying the prefix starts with "--", so the loop below skips it like any
        // comment line.
        val lines = sql.split("\n")
        val headLine = lines.firstOrNull()?.trim()
        if (validateDiffPreconditions(headLine)) {
            val db = db
            if (db != null) {
                db.beginTransaction()
                try {
                    for (line in lines) {
                        val trimmedLine = line.trim()
                        if (trimmedLine.startsWith("INSERT") ||
                            trimmedLine.startsWith("UPDATE") ||
                            trimmedLine.startsWith("DELETE")
                        ) {
                            // Each line runs as one whole statement, so a diff must keep every
                            // statement on a single line.
                            db.execSQL(trimmedLine)
                        } else {
                            if (!trimmedLine.trim().startsWith("--") && !trimmedLine.isBlank()) {
                                // Statements other than INSERT, UPDATE or DELETE go through
                                // rawQuery, and the cursor is moved once so the statement runs,
                                // then closed. Comment lines starting with "--" and blank lines
                                // are skipped.
                                db.rawQuery(trimmedLine, null).use { it.moveToFirst() }
                            }
                        }
                    }
                    db.setTransactionSuccessful()
                } catch (e: Exception) {
                    Log.error("Error applying diff")
                    RichieErrorReporting.sendErrorReport(
                        "Exception applying diff to DB",
                        "Catalog DB Diff",
                        mapOf(
                            "Exception message" to e.message,
                            "Exception class name" to e.javaClass.name,
                        )
                    )
                    result = false
                } finally {
                    // Commits only if setTransactionSuccessful was reached; after an exception
                    // every earlier statement of the diff is rolled back.
                    db.endTransaction()
                }
            }
        } else {
            return false
        }
        close()
        return result
    }

    /**
     * Returns null both when the file can't be opened and when required meta keys are missing.
     */
    fun metadata(): MetaData? {
        open()
        return metadataWithDBOpen().also {
            close()
        }
    }
}
