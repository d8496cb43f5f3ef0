/*
 * Names the MRAID file from a version and a suffix, saves the script text there, and cleans up
 * older copies. removeOldMraidFiles deletes every file in the base directory that ends with the
 * suffix, except the current one, so the suffix must be specific to MRAID files.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import java.io.File;

/**
 * The cached MRAID script, stored in the base directory as <version><suffix>; files of other
 * versions are left-overs that removeOldMraidFiles deletes.
 */
class MraidFiles {
    private final File mBaseDir;
    private final String mSuffix;
    private final File mMraidFile;

    MraidFiles(@NonNull File baseDir, @NonNull String version, @NonNull String suffix) {
        mBaseDir = baseDir;
        mSuffix = suffix;
        mMraidFile = new File(baseDir, version + suffix);
    }

    @NonNull
    File getMraidFile() {
        return mMraidFile;
    }

    void removeOldMraidFiles() {
        // For example, version 3 with suffix .js keeps 3.js and deletes 2.js, but also deletes any
        // other .js file in that directory.
        File[] files = mBaseDir.listFiles((dir, name) -> name.endsWith(mSuffix) && !name.equals(mMraidFile.getName()));
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!file.delete()) {
                Log.warn("Could not delete " + file);
            }
        }
    }

    void saveMraid(@NonNull String mraid) {
        if (!Helpers.saveStringToDisk(mMraidFile, mraid)) {
            Log.error("Could not save MRAID to " + mMraidFile);
        }
    }
}
