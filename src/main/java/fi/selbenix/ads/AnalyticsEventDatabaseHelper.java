/*
 * Defines the SQLite schema for locally queued analytics data, opening one database file per app
 * identifier. On first open it creates three event tables (general events with a user-token
 * column, network events and ad inventory events) plus a one-column token table. Each event table
 * gets an insert trigger that trims its oldest rows. Older files gain only the tables added since
 * their version, and downgrades are refused with an exception. recreateDatabase closes, deletes
 * and reopens the file so callers get an empty schema back.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;

import java.io.File;

/**
 * A generic SQLite helper for analytics event persistence.
 */
class AnalyticsEventDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Schema versions in ascending order. CURRENT is the version handed to SQLiteOpenHelper, so
     * raising it makes existing files go through onUpgrade, which must then create whatever the
     * new version adds.
     */
    public interface Versions {
        int LAUNCH = 1;
        int NETWORK_EVENTS = 2;
        int AD_INVENTORY = 3;
        int CURRENT = AD_INVENTORY;
    }

    /**
     * Called once, in the constructor, to choose the database file name; the default provider
     * derives it from the app identifier.
     */
    public interface FilenameProvider {
        String getFilename();
    }

    /**
     * Events are written into this table, together with the user token they belong to.
     */
    public static class Event implements BaseColumns {
        static final String TABLE_NAME = "EVENTS";

        static final String COLUMN_NAME = "NAME";
        static final String COLUMN_PARAMETERS = "PARAMETERS";
        static final String COLUMN_DATE = "DATE";
        /**
         * Nullable: a row inserted while no user token is known keeps NULL here until the store
         * saves a token and back-fills it.
         */
        static final String COLUMN_TOKEN = "TOKEN";
    }

    /**
     * This table is used to lookup a possibly available user token.
     */
    public static class Token implements BaseColumns {
        static final String TABLE_NAME = "TOKENSTORE";

        /**
         * Primary key. The store deletes all rows before inserting, so the table holds at most one
         * token.
         */
        static final String COLUMN_TOKEN = "TOKEN";
    }

    /**
     * Same layout as Event but without a token column.
     */
    public static class NetworkEvent implements BaseColumns {
        static final String TABLE_NAME = "NETWORKEVENT";

        static final String COLUMN_NAME = "NAME";
        static final String COLUMN_PARAMETERS = "PARAMETERS";
        static final String COLUMN_DATE = "DATE";
    }

    /**
     * Ad inventory events are kept in a separate table from the regular events.
     */
    public static class AdInventoryEvent implements BaseColumns {
        static final String TABLE_NAME = "ADINVENTORYEVENT";

        static final String COLUMN_EVENT_TYPE = "EVENTTYPE";
        /**
         * Unlike the other event tables, parameters are NOT NULL here.
         */
        static final String COLUMN_PARAMETERS = "PARAMETERS";
        static final String COLUMN_DATE = "DATE";
    }

    /**
     * getDefaultFilename prefixes this with the app identifier and a dot, so each identifier gets
     * its own file, e.g. identifier "app1" gives "app1." followed by this name.
     */
    static final String BASE_DATABASE_FILENAME = "richie-events.db";
    private static final int DATABASE_VERSION = Versions.CURRENT;

    public AnalyticsEventDatabaseHelper(final Context context, final FilenameProvider filenameProvider) {
        super(context, filenameProvider.getFilename(), null, DATABASE_VERSION);
    }

    @NonNull
    public static FilenameProvider getDefaultFilenameProvider(final String richieAppIdentifier) {
        return () -> getDefaultFilename(richieAppIdentifier);
    }

    /**
     * Resolves the same default file name the store opens and removes it through
     * Context.deleteDatabase, returning false when nothing was deleted.
     */
    public static boolean deleteDatabase(final Context context, final String richieAppIdentifier) {
        final FilenameProvider filenameProvider = getDefaultFilenameProvider(richieAppIdentifier);
        return context.deleteDatabase(filenameProvider.getFilename());
    }

    @NonNull
    private static String getDefaultFilename(final String richieAppIdentifier) {
        return richieAppIdentifier + "." + BASE_DATABASE_FILENAME;
    }

    /**
     * A fresh file gets every table here at the current version, so onUpgrade never runs for it.
     */
    @Override
    public void onCreate(final SQLiteDatabase database) {
        createBaseTables(database);
        createNetworkEventsTable(database);
        createAdInventoryEventsTable(database);
    }

    private static void createBaseTables(final SQLiteDatabase database) {
        database.execSQL("CREATE TABLE " + Event.TABLE_NAME + " (" +
                Event._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                Event.COLUMN_NAME + " TEXT NOT NULL," +
                Event.COLUMN_DATE + " TIMESTAMP NOT NULL," +
                Event.COLUMN_PARAMETERS + " TEXT," +
                Event.COLUMN_TOKEN + " TEXT)");

        database.execSQL("CREATE TABLE " + Token.TABLE_NAME + " (" +
                Token.COLUMN_TOKEN + " TEXT PRIMARY KEY NOT NULL)");

        createEventLimitTrigger(database, "events_limit", Event.TABLE_NAME, Event._ID);
    }

    /**
     * Builds an AFTER INSERT trigger that deletes rows whose id is at most the new maximum id
     * minus limit. Example: inserting id 10005 removes ids 1 to 5 and leaves at most 10000 rows.
     * Because AUTOINCREMENT never reuses ids, gaps from earlier deletions only make the kept count
     * smaller.
     */
    private static void createEventLimitTrigger(final SQLiteDatabase database, final String triggerName,
                                                final String tableName, final String idColumn) {
        final int limit = 10000;
        final StringBuilder statement = new StringBuilder();
        statement.append("create trigger ");
        statement.append(triggerName);
        statement.append(" after insert on ").append(tableName).append(" ");
        statement.append("begin ");
        statement.append("delete from ").append(tableName).append(" ");
        statement.append("where ").append(idColumn).append(" <= ");
        statement.append("(select max(").append(idColumn).append(") ");
        statement.append("from ").append(tableName).append(") - ").append(limit).append("; ");
        statement.append("end;");
        database.execSQL(statement.toString());
    }

    private static void createNetworkEventsTable(final SQLiteDatabase database) {
        database.execSQL("CREATE TABLE " + NetworkEvent.TABLE_NAME + " (" +
                NetworkEvent._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                NetworkEvent.COLUMN_NAME + " TEXT NOT NULL," +
                NetworkEvent.COLUMN_DATE + " TIMESTAMP NOT NULL," +
                NetworkEvent.COLUMN_PARAMETERS + " TEXT)");

        createEventLimitTrigger(database, "network_events_limit", NetworkEvent.TABLE_NAME, NetworkEvent._ID);
    }

    private static void createAdInventoryEventsTable(final SQLiteDatabase database) {
        database.execSQL("CREATE TABLE " + AdInventoryEvent.TABLE_NAME + " (" +
                AdInventoryEvent._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                AdInventoryEvent.COLUMN_EVENT_TYPE + " TEXT NOT NULL," +
                AdInventoryEvent.COLUMN_DATE + " TIMESTAMP NOT NULL," +
                AdInventoryEvent.COLUMN_PARAMETERS + " TEXT NOT NULL)");

        createEventLimitTrigger(database, "ad_inventory_events_limit", AdInventoryEvent.TABLE_NAME, AdInventoryEvent._ID);
    }

    /**
     * Steps are cumulative by starting version: a version 1 file gets both the network and ad
     * inventory tables, while a version 2 file skips the network table and gets only ad inventory.
     * Existing rows are not touched.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        Log.debug("upgrading event database from: " + oldVersion + " to " + newVersion);

        if (oldVersion < Versions.AD_INVENTORY) {
            if (oldVersion < Versions.NETWORK_EVENTS) {
                createNetworkEventsTable(database);
            }

            if (oldVersion < Versions.AD_INVENTORY) {
                createAdInventoryEventsTable(database);
            }
        }
    }

    /**
     * Any file written by a newer schema cannot be opened by this helper.
     */
    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        throw new IllegalStateException("Downgrades are not supported. Use AdManager.reset() if you need to downgrade.");
    }

    /**
     * The old handle is closed first so the file can be deleted. getWritableDatabase then opens a
     * new empty file, and onCreate builds all tables again. The assertion checks that a different
     * handle came back. Callers must replace their stored handle with the returned one.
     */
    public SQLiteDatabase recreateDatabase(final SQLiteDatabase database) {
        database.close();
        SQLiteDatabase.deleteDatabase(new File(database.getPath()));
        final SQLiteDatabase newDatabase = getWritableDatabase();
        Assertions.assertTrue(database != newDatabase);
        return newDatabase;
    }
}
