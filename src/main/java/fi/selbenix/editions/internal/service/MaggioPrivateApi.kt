/*
 * Calls non-public members of Maggio through Java reflection. Each getter looks up a declared
 * method by its name and parameter types. Each inject function makes that method accessible and
 * invokes it. Any failure, from a missing method to an exception thrown inside the target, is
 * logged and swallowed, so callers cannot tell whether the call took effect.
 */
@file:JvmName("MaggioPrivateApi")

package fi.selbenix.editions.internal.service

import fi.selbenix.common.Log
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway

import java.lang.reflect.Method

@Throws(Exception::class)
fun getSetBookmarksGatewayMethod(): Method =
    Maggio::class.java.getDeclaredMethod("setBookmarksGateway", BookmarksGateway::class.java)

@Throws(Exception::class)
fun getSetEnableCrosswords(): Method =
    Maggio::class.java.getDeclaredMethod("setEnableCrosswords", Boolean::class.javaPrimitiveType)

@Throws(Exception::class)
fun getSetDisablePreplacedAds(): Method =
    Maggio::class.java.getDeclaredMethod("setDisablePreplacedAds", Boolean::class.javaPrimitiveType)

@Throws(Exception::class)
fun getInvalidateInstanceMethod(): Method =
    Maggio::class.java.getDeclaredMethod("invalidateInstance")

/**
 * A null gateway is passed to the setter as it is.
 */
fun injectBookmarksGateway(maggio: Maggio, gateway: BookmarksGateway?) {
    try {
        getSetBookmarksGatewayMethod().apply {
            isAccessible = true
        }.invoke(maggio, gateway)
    } catch (e: Exception) {
        Log.error(e)
    }
}

fun injectEnableCrosswords(maggio: Maggio, enable: Boolean) {
    try {
        getSetEnableCrosswords().apply {
            isAccessible = true
        }.invoke(maggio, enable)
    } catch (e: Exception) {
        Log.error(e)
    }
}

fun injectPreplacedAdsMode(maggio: Maggio, disablePreplacedAds: Boolean) {
    try {
        getSetDisablePreplacedAds().apply {
            isAccessible = true
        }.invoke(maggio, disablePreplacedAds)
    } catch (e: Exception) {
        Log.error(e)
    }
}

fun invalidateInstance() {
    try {
        getInvalidateInstanceMethod().apply {
            // A null receiver works only for a static method; for an instance method, invoke
            // throws and the error is only logged.
            isAccessible = true
        }.invoke(null)
    } catch (e: Exception) {
        Log.error(e)
    }
}
