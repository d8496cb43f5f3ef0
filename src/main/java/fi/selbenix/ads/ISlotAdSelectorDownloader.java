/*
 * Fetches the slot ad selector on download() and reports to the set listener.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

interface ISlotAdSelectorDownloader {
    void download();

    void setListener(@NonNull SlotAdSelectorDownloaderListener listener);

    void setEtag(@Nullable String etag);
}
