/*
 * Receives a downloaded ad selector string together with its ETag.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;

interface SlotAdSelectorDownloaderListener {
    void onAdSelectorDownloaded(@NonNull String adSelector, @NonNull String etag);
}
