/*
 * Queues analytics events in SQLite, tags them with a per-user token and hands out batches as
 * JSON. Public entry points run on the main thread, push database work onto the background
 * executor and post results back through the main executor. The in-memory token and the database
 * handle are shared by those background tasks. Construction opens the database, loads a stored
 * token and starts a download when none exists; a downloaded token is saved once and back-filled
 * into events recorded without one. getEvents reports the highest event id in its batch, and
 * deleteEvents takes such an id as its inclusive upper bound.
 */
package fi.selbenix.ads;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.RichieErrorReporting;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects events to SQLite database.
 */
class AnalyticsEventStore implements EventStore, IAnalyticsUserTokenDownloader.TokenListener {

    public interface EventsResultListener {
        void onResult(EventsResult result);
    }

    public interface CompletionListener {
        void onComplete();
    }

    /**
     * Marks "no event number". It is also compared with SQLiteDatabase.insert's result, which is
     * -1 on failure.
     */
    static final int NO_EVENTS = -1;

    private final String mRichieAppIdentifier;

    private final Executor mMainExecutor;
    private final Executor mBackgroundExecutor;

    private final AnalyticsEventDatabaseHelper mDatabaseHelper;
    /**
     * Not final because clearEventStore swaps in a new handle after recreating the file. Members
     * read this field each time they use it, so they pick up the new handle.
     */
    private SQLiteDatabase mDatabase;

    private final IAnalyticsUserTokenDownloader mUserTokenDownloader;
    /**
     * Listeners waiting for a download started by requestUserToken. It is used only from
     * main-executor tasks, and each listener is notified once and then removed.
     */
    private final Set<IAnalyticsUserTokenDownloader.TokenListener> mTokenListeners = new HashSet<>();

    /**
     * Maximum rows per getEvents batch, separate from the 10000-row cap the table trigger
     * enforces.
     */
    private static final int EVENT_LIMIT = 500;
    private final String mClientIdentifier;
    private final String mClientVersionName;
    private final String mClientVersionNumber;
    private String mUserToken; // This must be accessed from background threads

    private static final String EVENT_NUMBER_KEY = "eventNumber";

    public AnalyticsEventStore(final Context context, final Executor mainExecutor, final Executor backgroundExecutor,
                               final String richieAppIdentifier,
                               final IAnalyticsUserTokenDownloader userTokenDownloader) {
        // getWritableDatabase below may create or upgrade the file, which is disk work.
        Assertions.assertNotMainThread(); // because database helper is initialized here

        mDatabaseHelper = new AnalyticsEventDatabaseHelper(
                context, AnalyticsEventDatabaseHelper.getDefaultFilenameProvider(richieAppIdentifier));
        mDatabase = mDatabaseHelper.getWritableDatabase();
        mMainExecutor = mainExecutor;
        mBackgroundExecutor = backgroundExecutor;
        mRichieAppIdentifier = richieAppIdentifier;
        mUserTokenDownloader = userTokenDownloader;
        // Download outcomes come back to onReceivedToken and onFailedTokenDownload on this store.
        mUserTokenDownloader.setTokenListener(this);

        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
            mClientIdentifier = info.packageName;
            mClientVersionName = info.versionName;
            mClientVersionNumber = "" + info.versionCode;
        } catch (final Exception exception) {
            Log.error("Could not get package information!");
            // Construction fails outright if the app's own package info cannot be read.
            throw new IllegalStateException(exception);
        }

        // A token stored by an earlier run is reused, so no download starts for it.
        mUserToken = getUserTokenFromDatabase();

        if (mUserToken == null) {
            fetchUserToken();
        }
    }

    /**
     * Result of one getEvents call. events is null when no token is in memory or building the JSON
     * failed. highestEventNumber is NO_EVENTS in those cases and for an empty batch.
     */
    public static class EventsResult {
        final JSONObject events;
        final long highestEventNumber;

        public EventsResult(final JSONObject events, final long highestEventNumber) {
            this.events = events;
            this.highestEventNumber = highestEventNumber;
        }
    }

    /**
     * Scans the event database and creates an events object consisting of the events in the database.
     */
    @MainThread
    public void getEvents(@NonNull final EventsResultListener listener) {
        Assertions.assertMainThread();

        mBackgroundExecutor.execute(() -> {
            final String userToken = getUserToken();

            // With no token in memory, no rows are read. The listener gets null events and
            // NO_EVENTS, and an error report is sent.
            if (userToken == null) {
                postEventsResult(new EventsResult(null, NO_EVENTS), listener);
                RichieErrorReporting.INSTANCE.sendErrorReport("No token available when attempting to collect events.");
                return;
            }

            JSONArray eventsArray;
            try {
                eventsArray = createEvents();
            } catch (final Exception exception) {
                // A failure while reading rows is turned into an empty batch, so the listener
                // still gets a result.
                eventsArray = new JSONArray();
            }
            long highestEventNumber = NO_EVENTS;
            JSONObject events = null;
            final JSONObject eventsObject = new JSONObject();
            try {
                long lastEventNumber = NO_EVENTS;
                if (eventsArray.length() > 0) {
                    // Rows are read in ascending _ID order, so the last element carries the
                    // largest included id, e.g. included ids 7, 8 and 12 give 12.
                    lastEventNumber = eventsArray.getJSONObject(eventsArray.length() - 1).getLong(EVENT_NUMBER_KEY);
                }

                eventsObject.put("events", eventsArray);
                // Both values are assigned only after the put succeeds, so a JSONException leaves
                // null events and NO_EVENTS.
                events = eventsObject;
                highestEventNumber = lastEventNumber;
            } catch (JSONException exception) {
                Log.error(exception);
                RichieErrorReporting.INSTANCE.sendErrorReport(exception);
            }

            postEventsResult(new EventsResult(events, highestEventNumber), listener);
        });
    }

    /**
     * Reads the token on the background executor, then on the main executor either answers the
     * listener at once or queues it behind a download.
     */
    public void getUserToken(@NonNull final IAnalyticsUserTokenDownloader.TokenListener listener) {
        Assertions.assertMainThread();

        mBackgroundExecutor.execute(() -> {
            final String userToken = getUserToken();
            mMainExecutor.execute(() -> requestUserToken(userToken, listener));
        });
    }

    private void postEventsResult(final EventsResult eventsResult,
                                  final EventsResultListener eventsResultListener) {
        mMainExecutor.execute(() -> eventsResultListener.onResult(eventsResult));
    }

    void fetchUserToken() {
        mMainExecutor.execute(mUserTokenDownloader::fetchUserToken);
    }

    /**
     * The token is saved on the background executor before listeners are notified on the main
     * executor, so waiting listeners hear of it only after it is stored and in memory.
     */
    @Override
    public void onReceivedToken(final String token) {
        mBackgroundExecutor.execute(() -> {
            saveUserToken(token);
            mMainExecutor.execute(() -> notifyTokenListeners(token));
        });
    }

    @MainThread
    @Override
    public void onFailedTokenDownload() {
        // Notifies waiting listeners with a null token, which turns into onFailedTokenDownload for
        // each one.
        mMainExecutor.execute(() -> handleFailedTokenDownload());
    }

    /**
     * With a null token the listener is queued and a new download starts on every such call. The
     * HashSet holds the same listener only once.
     */
    void requestUserToken(final String userToken, @NonNull final IAnalyticsUserTokenDownloader.TokenListener listener) {
        if (userToken != null) {
            listener.onReceivedToken(userToken);
        } else {
            mTokenListeners.add(listener);
            mUserTokenDownloader.fetchUserToken();
        }
    }

    private void handleFailedTokenDownload() {
        notifyTokenListeners(null);
    }

    /**
     * The set is cleared after notifying, so each queued listener hears of one outcome and later
     * requests must queue again.
     */
    private void notifyTokenListeners(final String token) {
        for (final IAnalyticsUserTokenDownloader.TokenListener tokenListener : mTokenListeners) {
            if (token != null) {
                tokenListener.onReceivedToken(token);
            } else {
                tokenListener.onFailedTokenDownload();
            }
        }
        mTokenListeners.clear();
    }

    /**
     * Offset of the device's default zone at this moment, in seconds and including daylight
     * saving, e.g. UTC+2 gives 7200000 ms divided by 1000, which is 7200.
     */
    private static int getTimeZoneOffset() {
        final Date date = new Date();
        final TimeZone timeZone = TimeZone.getDefault();
        return timeZone.getOffset(date.getTime()) / 1000;
    }

    // Can be called from multiple threads!
    private String getUserToken() {
        Assertions.assertNotMainThread();
        return mUserToken;
    }

    // Can be called from multiple threads!
    private void setUserToken(final String userToken) {
        Assertions.assertNotMainThread();
        mUserToken = userToken;
    }

    /**
     * Reads at most one row (limit "1") and returns null when the token table is empty.
     */
    private String getUserTokenFromDatabase() {
        String result = null;

        final Cursor cursor = mDatabase.query(
                AnalyticsEventDatabaseHelper.Token.TABLE_NAME, null, null, null, null, null, null, "1");
        if (cursor.moveToFirst()) {
            final int columnIndex = cursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Token.COLUMN_TOKEN);
            result = cursor.getString(columnIndex);
        }
        cursor.close();

        return result;
    }

    @MainThread
    public void clearEventStore() {
        clearEventStore(null);
    }

    @MainThread
    public void clearEventStore(final CompletionListener listener) {
        Assertions.assertMainThread();

        mBackgroundExecutor.execute(() -> {
            // The in-memory token is dropped before the file is deleted, so events added
            // afterwards store a null token until one is saved again. No new download is started
            // here.
            setUserToken(null);
            mDatabase = mDatabaseHelper.recreateDatabase(mDatabase);
            if (listener != null) {
                mMainExecutor.execute(listener::onComplete);
            }
        });
    }

    @WorkerThread
    private JSONArray createEvents() {
        // Ordered by _ID ascending with limit EVENT_LIMIT, so the oldest rows come first; with
        // 1200 rows stored, one call returns the oldest 500.
        final Cursor eventCursor = mDatabase.query(
                AnalyticsEventDatabaseHelper.Event.TABLE_NAME,
                null, null, null, null, null,
                AnalyticsEventDatabaseHelper.Event._ID, Integer.toString(EVENT_LIMIT));

        final JSONArray eventsArray = new JSONArray();
        if (eventCursor.moveToFirst()) {
            while (eventCursor.isAfterLast() == false) {
                final JSONObject event = getEventFromDatabase(eventCursor);
                if (event != null) {
                    eventsArray.put(event);
                }
                eventCursor.moveToNext();
            }
        }
        eventCursor.close();
        return eventsArray;
    }

    /**
     * Combines the stored values of one row with client metadata taken at build time, such as the
     * current zone offset and upload timestamp. On a JSONException it returns null, so the row is
     * left out of the batch but stays in the table.
     */
    private JSONObject getEventFromDatabase(final Cursor eventCursor)
    {
        // Learn the event index sent from database
        final long eventNumber = eventCursor.getLong(
            eventCursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Event._ID));

        // Learn the event name sent from database
        final int nameColumnIndex = eventCursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Event.COLUMN_NAME);
        final String name = eventCursor.getString(nameColumnIndex);

        // Learn the event timestamp sent from database
        final int dateColumnIndex = eventCursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Event.COLUMN_DATE);
        final long timestamp = eventCursor.getLong(dateColumnIndex);

        // Learn the event parameters, optional, sent from the database
        final int parametersColumnIndex = eventCursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Event.COLUMN_PARAMETERS);
        final String parameters = eventCursor.getString(parametersColumnIndex);

        // Learn the event token sent from database
        final int tokenColumnIndex = eventCursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Event.COLUMN_TOKEN);
        final String userToken = eventCursor.getString(tokenColumnIndex);

        Assertions.assertTrue(name != null);
        Assertions.assertTrue(userToken != null);

        final JSONObject event = new JSONObject();
        try {
            event.put("clientVersionName", mClientVersionName);
            event.put("clientVersionNumber", mClientVersionNumber);
            event.put("clientIdentifier", mClientIdentifier);
            event.put("clientTimeZoneOffset", getTimeZoneOffset());
            event.put("clientUploadTimestamp", Helpers.getDateAsSeconds());
            event.put("richieAppIdentifier", mRichieAppIdentifier);
            event.put("richieUserToken", userToken);
            event.put(EVENT_NUMBER_KEY, eventNumber);

            event.put("richieSDKVersion", RichieConstants.SDK_VERSION);
            event.put("richieSDKPlatform", "android");

            event.put("timestamp", timestamp);
            // The name is stored as a JSON array string and parsed back here. A malformed name or
            // parameters string throws JSONException and the row is skipped.
            event.put("name", new JSONArray(name));

            if (parameters != null) {
                event.put("parameters", new JSONObject(parameters));
            }
        } catch (JSONException exception) {
            Log.error(exception);
            RichieErrorReporting.INSTANCE.sendErrorReport(exception);
            return null;
        }

        return event;
    }

    public void addEventInBackground(final Event event) {
        Assertions.assertMainThread();
        // Main-thread entry point for addEvent, which must run off the main thread.
        mBackgroundExecutor.execute(() -> addEvent(event));
    }

    @WorkerThread
    @Override
    public void addEvent(final Event event) {
        Assertions.assertNotMainThread();

        Log.debug("Event: " + event);

        final ContentValues values = new ContentValues();
        values.put(AnalyticsEventDatabaseHelper.Event.COLUMN_NAME, event.nameJSON);
        values.put(AnalyticsEventDatabaseHelper.Event.COLUMN_PARAMETERS, event.parametersJSON);
        values.put(AnalyticsEventDatabaseHelper.Event.COLUMN_DATE, event.timestamp);
        // Token in memory at insert time. It may be null, in which case saveUserToken fills it in
        // later.
        values.put(AnalyticsEventDatabaseHelper.Event.COLUMN_TOKEN, getUserToken());

        // insert returns -1 on failure, the same value as NO_EVENTS. The event is reported but not
        // retried.
        if (mDatabase.insert(AnalyticsEventDatabaseHelper.Event.TABLE_NAME, null, values) == NO_EVENTS) {
            final HashMap<String, String> extras = new HashMap<>();
            extras.put("Event",event.toString());
            RichieErrorReporting.INSTANCE.sendErrorReport("Could not add event", "Extra info", extras);
        }
    }

    /**
     * Saves the given user token to the token table and to all events that have no token yet,
     * unless a token is already set. Afterwards keeps the token in memory using setUserToken().
     */
    private void saveUserToken(final String token) {
        Assertions.assertNotMainThread();

        final String userTokenInMemory = getUserToken();
        if (userTokenInMemory != null) {
            return; // Do not save user token if it has been already set
        }

        // Update user token to events without a token and to user token table
        mDatabase.beginTransaction();
        try {
            final ContentValues tokenValue = new ContentValues();
            tokenValue.put(AnalyticsEventDatabaseHelper.Token.COLUMN_TOKEN, token);
            // Deleting first keeps a single row, since a different token would be a separate
            // primary key and would otherwise sit beside the old one.
            mDatabase.delete(AnalyticsEventDatabaseHelper.Token.TABLE_NAME, null, null);
            mDatabase.insert(AnalyticsEventDatabaseHelper.Token.TABLE_NAME, null, tokenValue);

            final ContentValues updateValue = new ContentValues();
            updateValue.put(AnalyticsEventDatabaseHelper.Event.COLUMN_TOKEN, token);



            // Only NULL tokens are replaced, so events already tagged keep their token.
            final String whereClause = AnalyticsEventDatabaseHelper.Event.COLUMN_TOKEN + " IS NULL";
            final int rowsUpdated = mDatabase.update(
                    AnalyticsEventDatabaseHelper.Event.TABLE_NAME, updateValue, whereClause, null);
            Log.debug("Updated row count: " + rowsUpdated);

            // Both the token write and the back-fill commit together. If an exception skips this
            // line, endTransaction rolls both back.
            mDatabase.setTransactionSuccessful();
        } catch (Exception exception) {
            Log.error(exception);
            RichieErrorReporting.INSTANCE.sendErrorReport(exception);
        } finally {
            mDatabase.endTransaction();
            // Runs even when the transaction rolled back, so the token is kept in memory for this
            // process and later events still get it.
            setUserToken(token); // Save user token to RAM
        }
    }

    @MainThread
    public void deleteEvents(long tillEventNumber) {
        Assertions.assertMainThread();

        // Deletes every event with id up to and including tillEventNumber, e.g. 500 removes ids up
        // to 500 and keeps newer rows added meanwhile; passing NO_EVENTS matches nothing. VACUUM
        // then rebuilds the file to give back freed space.
        mBackgroundExecutor.execute(() -> {
            int deletedCount = mDatabase.delete(
                    AnalyticsEventDatabaseHelper.Event.TABLE_NAME,
                    AnalyticsEventDatabaseHelper.Event._ID + "<= ?",
                    new String[] {tillEventNumber + ""}
            );
            Log.debug("Deleted row count: " + deletedCount);
            mDatabase.execSQL("VACUUM");
            Log.debug("Database cleanup done.");
        });
    }

    public void closeDatabase() {
        // Closing an already closed handle is skipped.
        if (mDatabase.isOpen()) {
            mDatabase.close();
        }
    }

    /**
     * Returns the current handle, which changes after clearEventStore.
     */
    public SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    /**
     * Executes database runnable asynchronously on background thread pool. Do not use for fetching
     * values from database.
     */
    @Override
    public void execute(@NonNull final AsyncDatabaseRunnable runnable) {
        // The handle is read when the task runs, not when it is queued, so a queued task sees any
        // recreated database.
        mBackgroundExecutor.execute(() -> runnable.run(getDatabase()));
    }
}
