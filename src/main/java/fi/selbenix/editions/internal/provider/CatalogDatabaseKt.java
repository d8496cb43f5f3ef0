/*
 * Checks that the issues_ext table exists in each named attached schema by querying that schema's
 * sqlite_master.
 */
package fi.selbenix.editions.internal.provider;

import android.database.Cursor;

import fi.selbenix.common.Log;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public final class CatalogDatabaseKt {

    /**
     * Returns whether every given schema contains the issues_ext table.
     */
    static final boolean checkIssuesExtTableExists(SQLiteDatabase database, List<String> schemas) {
        // An empty schema list runs no query and returns true.
        for (String schema : schemas) {
            try (Cursor cursor = database.rawQuery("SELECT name FROM '" + schema
                    + "'.sqlite_master WHERE type='table' AND name='issues_ext'", null)) {
                // A fresh cursor is after-last only when the query returned no rows, which means
                // the table is absent.
                if (cursor.isAfterLast()) {
                    return false;
                }
            } catch (Exception e) {
                Log.error("Couldn't read sqlite_master from " + schema + ": " + e);
                return false; // error
            }
        }
        return true; // all table checks passed
    }
}
