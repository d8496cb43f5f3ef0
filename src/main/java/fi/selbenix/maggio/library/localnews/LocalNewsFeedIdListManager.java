package fi.selbenix.maggio.library.localnews;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

/**
 * The tab ids of the feeds chosen for the local news feed, in the chosen order, kept in the
 * preferences, so that every instance over the same preferences sees the same ids and their changes.
 */
public class LocalNewsFeedIdListManager {
    private static final String IDS_KEY = "local_news_feed_ids";

    private final SharedPreferences preferences;
    private final Observable<List<String>> updatedIdsObservable;

    public LocalNewsFeedIdListManager(SharedPreferences preferences) {
        this.preferences = preferences;
        // Each subscriber registers its own listener, and it is unregistered when that
        // subscription is disposed.
        this.updatedIdsObservable = Observable.create(emitter -> {
            SharedPreferences.OnSharedPreferenceChangeListener listener = (changed, key) -> {
                if (IDS_KEY.equals(key)) {
                    // Re-reads the stored list instead of passing a changed value. It emits on the
                    // main thread, where preference changes are delivered.
                    emitter.onNext(getIds());
                }
            };
            preferences.registerOnSharedPreferenceChangeListener(listener);
            emitter.setCancellable(() -> preferences.unregisterOnSharedPreferenceChangeListener(listener));
        });
    }

    public List<String> getIds() {
        String json = preferences.getString(IDS_KEY, null);
        List<String> ids = json != null ? new Gson().fromJson(json, new TypeToken<List<String>>() {}.getType()) : null;
        // Never null: no stored value, or a stored JSON "null", gives an empty mutable list.
        return ids != null ? ids : new ArrayList<>();
    }

    public void setIds(List<String> ids) {
        // apply writes to disk later, but getIds sees the new list at once from memory.
        preferences.edit().putString(IDS_KEY, new Gson().toJson(ids)).apply();
    }

    /**
     * Emits the ids each time they are set.
     */
    public Observable<List<String>> getUpdatedIdsObservable() {
        return updatedIdsObservable;
    }
}
