package fi.selbenix.maggio.library

import fi.selbenix.common.promise.ProviderSingleWrapper

/**
 * Process-wide: the value lives as long as the process, not any activity.
 */
object HelperProvider {
    /**
     * Set once the library activity has been shown in this process.
     */
    val mainActivityShown: ProviderSingleWrapper<Boolean> = ProviderSingleWrapper()
}
