/*
 * Keeps string values in memory, each with its creation time and maximum age in milliseconds, and
 * mirrors the whole map to one JSON file. The constructor loads that file, drops malformed or
 * expired entries, and fills the map. Every set, clear and expiring get then serializes the full
 * map on the calling thread and hands the write to the executor. Expiry is checked against the
 * injected clock only on load and on each get, so an expired entry stays in the map until one of
 * those looks at it.
 */
package fi.selbenix.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import fi.selbenix.common.interfaces.Clock;
import fi.selbenix.common.interfaces.ReadWriteKeyValueStore;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public final class KeyValueStore implements ReadWriteKeyValueStore {

    /**
     * Six months is taken as 180 days: 15,552,000 seconds, times 1000 gives 15,552,000,000 ms. The
     * long cast lets that last product exceed the int range without overflow.
     */
    private static final long SIX_MONTHS_MILLISECONDS = ((long)60 * 60 * 24 * 180) * 1000;

    private final Map<String, Entry> mEntries = new HashMap<String, Entry>();
    private final File mEntriesFile;
    private final Executor mExecutor;
    private final Clock mClock;

    // ReadWriteKeyValueStore

    @Override
    public void set(@NonNull String key, @Nullable String value, double maxAgeSeconds) {
        if (value != null) {
            // Seconds become milliseconds, and the cast truncates any fraction: 1.5 s gives a max
            // age of 1500 ms.
            final Entry entry = new Entry(value, mClock.getCurrentDate(), (long)(maxAgeSeconds * 1000));
            mEntries.put(key, entry);
        } else {
            // A null value deletes the key, so a stored value is never null.
            mEntries.remove(key);
        }
        persistValues();
    }

    @Override
    public void set(@NonNull String key, @NonNull String value) {
        set(key, value, SIX_MONTHS_MILLISECONDS / 1000);
    }

    @NonNull
    private Map<String, Entry> getPrunedEntries(@NonNull Map<String, Entry> entries) {
        final Map<String, Entry> prunedEntries = new HashMap<>();
        for (final String key : entries.keySet()) {
            final Entry entry = entries.get(key);
            if (!isEntryValid(entry)) {
                continue;
            }
            prunedEntries.put(key, entry);
        }
        return prunedEntries;
    }

    @NonNull
    private static Map<String, Entry> getValidatedEntries(@NonNull JSONObject entriesJSONObject) {
        final Map<String, Entry> entries = new HashMap<>();
        final Iterator<String> keys = entriesJSONObject.keys();
        while (keys.hasNext()) {
            final String key = keys.next();

            Entry entry;
            try {
                final JSONObject entryJSONObject = entriesJSONObject.getJSONObject(key);
                entry = new Entry(entryJSONObject);
            } catch (JSONException e) {
                Log.error(e);
                // One bad entry empties the whole result, so the store starts empty rather than
                // partly loaded.
                entries.clear();
                return entries;
            }

            entries.put(key, entry);
        }
        return entries;
    }

    private boolean isEntryValid(@NonNull Entry entry) {
        // An entry stays valid while its age is at most its max age, so an age equal to it still
        // counts. A creation date ahead of the clock gives a negative age and also stays valid.
        return mClock.getCurrentDate().getTime() - entry.getCreationDate().getTime() <= entry.getMaxAge();
    }

    @WorkerThread
    private void saveEntries(@NonNull JSONObject jsonObject) {
        Helpers.saveStringToDisk(mEntriesFile, jsonObject.toString());
    }

    private void persistValues() {
        final JSONObject entriesJSONObject = new JSONObject();
        for (final String key : mEntries.keySet()) {
            final Entry entry = mEntries.get(key);
            try {
                entriesJSONObject.put(key, entry.getJsonObject());
            } catch (JSONException e) {
                Log.error(e);
                // If any entry fails to serialize, nothing is handed to the executor, so no write
                // happens for this change.
                return;
            }
        }
        // The JSON is built here from the current map, so the write on the executor sees this
        // snapshot, not later changes.
        mExecutor.execute(() -> saveEntries(entriesJSONObject));
    }

    private void readPersistedValues() {
        final JSONObject entriesJSONObject = Helpers.loadJsonObject(mEntriesFile);
        // When the loader returns null, the map is left untouched, which is empty during
        // construction.
        if (entriesJSONObject == null) {
            return;
        }

        final Map<String, Entry> entries = getValidatedEntries(entriesJSONObject);
        final Map<String, Entry> validEntries = getPrunedEntries(entries);
        mEntries.clear();
        mEntries.putAll(validEntries);
    }

    public void clear() {
        mEntries.clear();
        persistValues();
    }

    // Entry

    public static class Entry {

        static final String VALUE_KEY = "value";
        static final String CREATION_DATE_KEY = "creation_date";
        static final String MAX_AGE_KEY = "max_age";

        private final String mValue;
        private final Date mCreationDate;
        private final long mMaxAge;

        public Entry(@NonNull String value, @NonNull Date date, long maxAge) {
            mValue = value;
            mCreationDate = date;
            mMaxAge = maxAge;
        }

        public Entry(@NonNull JSONObject jsonObject) throws JSONException {
            mValue = jsonObject.getString(VALUE_KEY);

            // Entries that hold a "date" field instead of creation_date get the six-month max age,
            // since they carry none of their own.
            if (jsonObject.has("date")) {
                mCreationDate = new Date(jsonObject.getLong("date"));
                mMaxAge = SIX_MONTHS_MILLISECONDS;
            } else {
                mCreationDate = new Date(jsonObject.getLong(CREATION_DATE_KEY));
                mMaxAge = jsonObject.getLong(MAX_AGE_KEY);
            }
        }

        public String getValue() {
            return mValue;
        }

        public Date getCreationDate() {
            return mCreationDate;
        }

        public long getMaxAge() {
            return mMaxAge;
        }

        public JSONObject getJsonObject() {
            try {
                final JSONObject jsonObject = new JSONObject();
                jsonObject.put(VALUE_KEY, mValue);
                jsonObject.put(CREATION_DATE_KEY, mCreationDate.getTime());
                jsonObject.put(MAX_AGE_KEY, mMaxAge);
                return jsonObject;
            } catch (JSONException e) {
                Log.error(e);
                return null;
            }
        }
    }

    @Override
    public String get(String key) {
        final KeyValueStore.Entry entry = mEntries.get(key);
        if (entry == null) {
            return null;
        }

        // An expired entry is removed on read, and the shrunken map is saved again.
        if (!isEntryValid(entry)) {
            mEntries.remove(key);
            persistValues();
            return null;
        }

        return entry.getValue();
    }

    // constructor

    public KeyValueStore(@NonNull File entriesFile, @NonNull Executor executor, @NonNull Clock clock) {
        mEntriesFile = entriesFile;
        mExecutor = executor;
        mClock = clock;
        // Loading runs on the constructing thread before the object can be used.
        readPersistedValues();
    }
}
