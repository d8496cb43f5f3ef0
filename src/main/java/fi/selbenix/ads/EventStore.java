/*
 * An event sink that also runs callers' work against its SQLite database.
 */
package fi.selbenix.ads;

import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

interface EventStore {
    interface AsyncDatabaseRunnable {
        void run(SQLiteDatabase database);
    }

    void addEvent(Event event);

    void execute(@NonNull AsyncDatabaseRunnable runnable);
}
