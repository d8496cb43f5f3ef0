/*
 * Each check builds an AssertionError only when it fails, logs it, and passes it to the callback
 * if one is set; nothing is thrown.
 */
package fi.selbenix.common

import android.os.Looper

/**
 * Soft assertions: a failure is logged and handed to the assertion callback, the program goes on.
 */
object Assertions {
    /**
     * Only one callback is kept, and each call to setAssertionCallback replaces the previous one.
     */
    private var assertionCallback: ((AssertionError) -> Unit)? = null

    @JvmStatic
    fun setAssertionCallback(callback: (AssertionError) -> Unit) {
        assertionCallback = callback
    }

    @JvmStatic
    fun assertTrue(value: Boolean) {
        if (!value) fail("Assertion failure!")
    }

    @JvmStatic
    fun assertMainThread() {
        // A thread without a Looper has a null myLooper, so it counts as off the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) fail("Not on the main thread")
    }

    @JvmStatic
    fun assertNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) fail("On the main thread")
    }

    private fun fail(message: String) {
        val error = AssertionError(message)
        Log.error(error)
        assertionCallback?.invoke(error)
    }
}
