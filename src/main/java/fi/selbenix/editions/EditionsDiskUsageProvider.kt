package fi.selbenix.editions

import java.util.UUID

/**
 * Reports the disk space that downloaded editions take, in bytes.
 */
public interface EditionsDiskUsageProvider {
    /**
     * Both calls report a byte count through the callback, not by return value.
     */
    public fun diskUsageByDownloadedEdition(editionId: UUID, callback: (Long) -> Unit)

    public fun totalDiskUsageByDownloadedEditionsInBytes(callback: (Long) -> Unit)
}
