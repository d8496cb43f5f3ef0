package fi.selbenix.editions.internal

import java.util.UUID

/**
 * Tells the cover cache which editions' covers survive a trim; prepare runs before each trim.
 */
internal interface KeepInCachePolicy {
    /**
     * True keeps the cover of that edition id through the next trim.
     */
    fun keepInCache(id: UUID): Boolean

    fun prepare()
}
