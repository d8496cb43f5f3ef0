/*
 * Holds ads in memory as container path, then identifier, then Ad, all under the instance lock,
 * and rewrites the whole JSON file after each change. Until startManager has set the file on the
 * file-system executor, changes stay in memory only. Loading recreates every stored ad as EXISTS
 * and deletes the directories of expired ones.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The known ads per container directory, kept in <baseDir>/adstates.json. Only loaded ads are
 * saved; an ad whose retention has run out is deleted when the states are loaded.
 */
class AdStates {
    private static final String STATES_FILE_NAME = "adstates.json";

    /**
     * Outer keys are absolute container paths, so two File objects for the same directory share
     * one entry.
     */
    private final Map<String, Map<String, Ad>> mAds = new HashMap<>();
    private File mStatesFile;

    void startManager(@NonNull File baseDir, @NonNull AdManagerInternal adManager, @NonNull Runnable completion) {
        ExecutorPool.INSTANCE.getFsExecutor().execute(() -> {
            synchronized (this) {
                mStatesFile = new File(baseDir, STATES_FILE_NAME);
                // load runs under the lock, so no accessor sees a half-filled map; completion runs
                // only after the lock is released.
                load(adManager);
            }
            completion.run();
        });
    }

    private void load(AdManagerInternal adManager) {
        JSONObject json = Helpers.loadJsonObject(mStatesFile);
        if (json == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (Iterator<String> containers = json.keys(); containers.hasNext(); ) {
            String containerPath = containers.next();
            File containerDir = new File(containerPath);
            JSONObject ads = json.optJSONObject(containerPath);
            if (ads == null) {
                continue;
            }
            for (Iterator<String> ids = ads.keys(); ids.hasNext(); ) {
                String identifier = ids.next();
                JSONObject entry = ads.optJSONObject(identifier);
                // A missing or non-object entry, or a missing expires value, gives 0, which keeps
                // the ad.
                long expirationTime = entry != null ? entry.optLong("expires") : 0;
                Ad ad = new Ad(identifier, containerDir, adManager, Ad.State.EXISTS, expirationTime);
                // For example, expires 5,000 with now at 6,000 deletes the ad's files and leaves
                // the ad out of the map, so the next save drops it from the file.
                if (expirationTime != 0 && expirationTime < now) {
                    Log.debug("Ad expired: " + ad);
                    Helpers.deleteDirectory(ad.getDir());
                } else {
                    containerAds(containerDir).put(identifier, ad);
                }
            }
        }
    }

    private Map<String, Ad> containerAds(File containerDir) {
        String key = containerDir.getAbsolutePath();
        Map<String, Ad> ads = mAds.get(key);
        // Creates the inner map on first use, so even a read for an unknown container adds an
        // empty entry, which save then writes as {}.
        if (ads == null) {
            ads = new HashMap<>();
            mAds.put(key, ads);
        }
        return ads;
    }

    @Nullable
    synchronized Ad getAd(@NonNull String identifier, @NonNull File containerDir) {
        return containerAds(containerDir).get(identifier);
    }

    @NonNull
    synchronized List<String> getAdIdentifiers(@NonNull File containerDir) {
        // Returns a copy, so callers can iterate over it while ads change.
        return new ArrayList<>(containerAds(containerDir).keySet());
    }

    synchronized void putAd(@NonNull Ad ad) {
        containerAds(ad.getContainerDir()).put(ad.getIdentifier(), ad);
        save();
    }

    synchronized void removeAd(@NonNull String identifier, @NonNull File containerDir) {
        containerAds(containerDir).remove(identifier);
        save();
    }

    synchronized void removeContainer(@NonNull File containerDir) {
        mAds.remove(containerDir.getAbsolutePath());
        save();
    }

    private void save() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Map<String, Ad>> container : mAds.entrySet()) {
                JSONObject ads = new JSONObject();
                for (Ad ad : container.getValue().values()) {
                    // Only EXISTS ads are written; LOADING and FAILED ads live in memory only.
                    if (ad.getState() == Ad.State.EXISTS) {
                        ads.put(ad.getIdentifier(), new JSONObject().put("expires", ad.getExpirationTime()));
                    }
                }
                json.put(container.getKey(), ads);
            }
        } catch (JSONException e) {
            Log.error(e);
            return;
        }
        if (mStatesFile != null && !Helpers.saveStringToDisk(mStatesFile, json.toString())) {
            Log.error("Could not save ad states.");
        }
    }
}
