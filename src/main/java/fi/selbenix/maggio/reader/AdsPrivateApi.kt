/*
 * Exposes the ad manager's appdataNetworking to Java callers as a static method.
 */
package fi.selbenix.maggio.reader

import fi.selbenix.ads.AdManager
import fi.selbenix.common.interfaces.AppdataNetworking

object AdsPrivateApi {
    @JvmStatic
    fun getAppdataNetworking(adManager: AdManager): AppdataNetworking = adManager.appdataNetworking
}
