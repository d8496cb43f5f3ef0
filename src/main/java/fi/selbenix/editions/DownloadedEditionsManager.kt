package fi.selbenix.editions

import java.util.UUID

/**
 * Deletes downloaded editions from the device.
 */
public interface DownloadedEditionsManager {
    public fun deleteEdition(id: UUID, completion: () -> Unit)

    public suspend fun deleteEditionAsync(id: UUID)
}
