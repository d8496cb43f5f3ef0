package fi.selbenix.common.rx

import fi.selbenix.common.Log
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins

object RxJavaUtils {
    /**
     * Errors that arrive after a subscriber is gone are only logged; any other error reaching the
     * global handler is rethrown on the current thread.
     */
    @JvmStatic
    fun setUndeliverableExceptionHandler() {
        // Replaces any handler set earlier.
        RxJavaPlugins.setErrorHandler { error ->
            if (error is UndeliverableException) {
                // These wrap errors that no subscriber could receive, so they are only logged.
                Log.warn(error)
            } else {
                Thread.currentThread().uncaughtExceptionHandler?.uncaughtException(Thread.currentThread(), error)
            }
        }
    }
}
