package fi.selbenix.maggio.library

import fi.selbenix.common.promise.ProviderSingleWrapper

/**
 * Process-wide flags that outlive any one activity.
 */
internal object HelperProvider {
    /** Set once the library activity has been shown for the first time. */
    val mainActivityShown: ProviderSingleWrapper<Boolean> = ProviderSingleWrapper()
}
