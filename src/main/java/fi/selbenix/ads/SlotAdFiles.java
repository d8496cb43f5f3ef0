/*
 * Each load reads its files on the background executor and calls its completion on the main
 * executor. Saves run on the background executor and have no completion. The selector and its ETag
 * are saved and loaded as a pair.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Helpers;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * Keeps the downloaded ad selector script, its ETag and the selector's state on disk. Reads and
 * writes run on the background executor; results are handed back on the main executor.
 */
class SlotAdFiles {
    interface AdSelectorLoadCompletion {
        void onComplete(@Nullable String adSelector, @Nullable String etag);
    }

    interface StateLoadCompletion {
        void onComplete(@Nullable String state);
    }

    private final Executor mMainExecutor;
    private final Executor mBackgroundExecutor;
    private final File mAdSelectorFile;
    private final File mEtagFile;
    private final File mStateFile;

    SlotAdFiles(@NonNull Executor mainExecutor, @NonNull Executor backgroundExecutor, @NonNull File adSelectorFile,
                @NonNull File etagFile, @NonNull File stateFile) {
        mMainExecutor = mainExecutor;
        mBackgroundExecutor = backgroundExecutor;
        mAdSelectorFile = adSelectorFile;
        mEtagFile = etagFile;
        mStateFile = stateFile;
    }

    void loadAdSelector(@NonNull AdSelectorLoadCompletion completion) {
        mBackgroundExecutor.execute(() -> {
            // Both completion parameters are nullable, so callers must handle an absent selector
            // or ETag.
            String adSelector = Helpers.loadStringFromDisk(mAdSelectorFile);
            String etag = Helpers.loadStringFromDisk(mEtagFile);
            mMainExecutor.execute(() -> completion.onComplete(adSelector, etag));
        });
    }

    void saveAdSelector(@NonNull String adSelector, @Nullable String etag) {
        mBackgroundExecutor.execute(() -> {
            Helpers.saveStringToDisk(mAdSelectorFile, adSelector);
            // A null ETag deletes the stored one, so a later load cannot pair the new selector
            // with an ETag from an older one.
            if (etag != null) {
                Helpers.saveStringToDisk(mEtagFile, etag);
            } else {
                mEtagFile.delete();
            }
        });
    }

    /**
     * Reads only the state file, on its own and apart from the selector pair.
     */
    void loadState(@NonNull StateLoadCompletion completion) {
        mBackgroundExecutor.execute(() -> {
            String state = Helpers.loadStringFromDisk(mStateFile);
            mMainExecutor.execute(() -> completion.onComplete(state));
        });
    }

    void saveState(@NonNull String state) {
        mBackgroundExecutor.execute(() -> Helpers.saveStringToDisk(mStateFile, state));
    }
}
