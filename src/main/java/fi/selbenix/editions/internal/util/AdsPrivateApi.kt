/*
 * Reads AdManager's non-public AppdataNetworking through reflection; any failure in lookup,
 * access, invocation or cast is rethrown wrapped in IllegalStateException instead of being logged.
 */
package fi.selbenix.editions.internal.util

import fi.selbenix.ads.AdManager
import fi.selbenix.common.interfaces.AppdataNetworking

import java.lang.reflect.Method

object AdsPrivateApi {
    @Throws(NoSuchMethodException::class)
    fun getAppdataNetworkingMethod(): Method =
        AdManager::class.java.getDeclaredMethod("getAppdataNetworking")

    fun appdataNetworking(adManager: AdManager): AppdataNetworking {
        try {
            return getAppdataNetworkingMethod().apply {
                isAccessible = true
            }.invoke(adManager) as AppdataNetworking
        } catch (e: Exception) {
            throw IllegalStateException(e)
        }
    }
}
