package fi.selbenix.editions

import java.util.UUID
import kotlinx.coroutines.Deferred

/**
 * Deletes downloaded editions from the device.
 */
public interface DownloadedEditionsManager {
    /**
     * completion takes no arguments, so success and failure are not told apart.
     */
    public fun deleteEdition(id: UUID, completion: () -> Unit)

    /**
     * Starts the deletion and returns at once; the result completes when the files are gone.
     */
    public fun deleteEditionAsync(id: UUID): Deferred<Unit>
}
