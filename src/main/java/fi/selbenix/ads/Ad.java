/*
 * Describes one ad package by its identifier and container directory, from which its local
 * directory, index file and file URL are derived anew on each call. The state is volatile, so a
 * change made by the loader on the file-system executor is seen by other threads. The expiration
 * time and the owning manager are fixed at construction.
 */
package fi.selbenix.ads;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * One ad package in a container directory. Its files live in <containerDir>/<identifier>, entered
 * through index.html.
 */
public final class Ad {

    public enum State {
        LOADING,
        EXISTS,
        FAILED
    }

    private static final String INDEX_FILE_NAME = "index.html";

    private final String mIdentifier;
    private final File mContainerDir;
    private final AdManagerInternal mAdManagerInternal;
    private volatile State mState;
    private final long mExpirationTime;

    Ad(@NonNull String identifier, @NonNull File containerDir, @NonNull AdManagerInternal adManagerInternal,
       @NonNull State state, long expirationTime) {
        mIdentifier = identifier;
        mContainerDir = containerDir;
        mAdManagerInternal = adManagerInternal;
        mState = state;
        mExpirationTime = expirationTime;
    }

    @NonNull
    public String getIdentifier() {
        return mIdentifier;
    }

    @NonNull
    public File getContainerDir() {
        return mContainerDir;
    }

    @NonNull
    public File getDir() {
        // Only builds the path and checks or creates nothing on disk; for example, container
        // /data/ads and identifier a1 give /data/ads/a1.
        return new File(mContainerDir, mIdentifier);
    }

    @NonNull
    public File getLocalIndex() {
        return new File(getDir(), INDEX_FILE_NAME);
    }

    @NonNull
    public String getLocalIndexURL() {
        return Uri.fromFile(getLocalIndex()).toString();
    }

    @NonNull
    public State getState() {
        return mState;
    }

    void setState(@NonNull State state) {
        mState = state;
    }

    /**
     * Milliseconds since the epoch after which the ad is deleted; 0 keeps it.
     */
    long getExpirationTime() {
        return mExpirationTime;
    }

    @NonNull
    AdManagerInternal getAdManagerInternal() {
        return mAdManagerInternal;
    }

    @NonNull
    @Override
    public String toString() {
        return "Ad{" + mIdentifier + ", " + mState + ", " + mContainerDir + "}";
    }
}
