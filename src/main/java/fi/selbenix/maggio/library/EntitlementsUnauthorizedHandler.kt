/*
 * On an entitlements HTTP 401 callback, logs the user out with the flag true, then writes a debug
 * log line.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.ui.LogOutInteractor

internal object EntitlementsUnauthorizedHandler : (Unit) -> Unit {
    override fun invoke(it: Unit) {
        LogOutInteractor().logOut(true)
        Log.debug { "Force logout because entitlements update got HTTP 401" }
    }
}
