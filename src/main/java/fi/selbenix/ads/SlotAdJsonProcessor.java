/*
 * Turns the selector's JSON answer into an AdProcessingResult, and brings a slot's stored ads in
 * line with a list of SlotAdInfo. Every AdLoading call takes the same slot container folder, so
 * lookups, downloads and deletions all act on that one slot's storage. For each listed ad,
 * processAdList tells the caller through ProcessAdListCallback whether to enable it now or wait
 * for its download.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies the selector's answers: the ad list decides which packages are downloaded, kept or
 * deleted, and a chosen ad ({"id": ..., "state": ...}) is looked up among the loaded ones.
 */
final class SlotAdJsonProcessor {

    /**
     * For each entry of the list, processAdList calls exactly one of these two methods.
     */
    interface ProcessAdListCallback {
        void onDownloadAd(@NonNull String identifier);

        void onEnableAd(@NonNull String identifier);
    }

    static final class AdProcessingResult {
        @Nullable final Ad ad;
        @Nullable final String state;

        AdProcessingResult(@Nullable Ad ad, @Nullable String state) {
            this.ad = ad;
            this.state = state;
        }
    }

    private SlotAdJsonProcessor() {
    }

    @NonNull
    static AdProcessingResult processAd(@NonNull String adJson, @NonNull AdLoading adLoading, @NonNull File slotAdContainer) {
        JSONObject json;
        try {
            json = new JSONObject(adJson);
        } catch (JSONException e) {
            Log.debug("No ad: " + adJson);
            // Text that isn't a JSON object yields neither an ad nor a state.
            return new AdProcessingResult(null, null);
        }
        // A missing key gives null here rather than an empty string.
        String state = json.optString("state", null);
        String identifier = json.optString("id", null);
        Ad ad = null;
        // A missing or not yet loaded id leaves the ad null, but the state is still returned, so
        // {"state": "x"} gives a result with no ad and state "x".
        if (identifier != null && adLoading.hasLoadedAd(identifier, slotAdContainer)) {
            ad = adLoading.getAd(identifier, slotAdContainer);
        } else {
            Log.warn("Selected ad " + identifier + " has not been loaded.");
        }
        return new AdProcessingResult(ad, state);
    }

    /**
     * Loaded ads are enabled at once, missing ones are downloaded (and enabled when loaded), and
     * ads that are no longer listed are deleted.
     */
    static void processAdList(@NonNull List<SlotAdInfo> adInfoList, @NonNull AdManagerInternal adManagerInternal,
                              @NonNull AdLoading adLoading, @NonNull File slotAdContainer,
                              @NonNull ProcessAdListCallback callback) {
        Set<String> listed = new HashSet<>();
        for (SlotAdInfo info : adInfoList) {
            listed.add(info.getId());
            if (adLoading.hasLoadedAd(info.getId(), slotAdContainer)) {
                callback.onEnableAd(info.getId());
            } else {
                callback.onDownloadAd(info.getId());
                // The download is reported even when it is already running, but a second download
                // is not started for the same id; the retention passed is 0.
                if (!adLoading.isLoadingAd(info.getId(), slotAdContainer)) {
                    adLoading.loadAd(info.getId(), info.getUrl(), 0, slotAdContainer);
                }
            }
        }
        // Only stored ids absent from the list are deleted, so an empty list removes every stored
        // ad of the slot.
        for (String identifier : adLoading.getAdIdentifiers(slotAdContainer)) {
            if (!listed.contains(identifier)) {
                adLoading.deleteAd(identifier, slotAdContainer);
            }
        }
    }
}
