/*
 * Assertion helpers that either throw AssertionError or, when hard assertions are off (the
 * default), log an error, print a stack trace and carry on. The block passed to assert or fail
 * runs only on that soft path, after logging, so it can recover from the failed condition.
 */
package fi.selbenix.common

object RAssert {
    inline fun assert(value: Boolean, block: () -> Unit) {
        if (!value) {
            if (hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }

            Log.error { "Assertion failure!" }
            DebugUtils.printStackTrace(2)
            block()
        }
    }

    fun assert(value: Boolean) {
        if (!value) {
            if (hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }

            Log.error { "Assertion failure!" }
            DebugUtils.printStackTrace(2)
        }
    }

    inline fun fail(
        block: () -> Unit,
    ) {
        if (hardAssertionsEnabled) {
            throw AssertionError("Assertion failure!")
        }

        Log.error { "Assertion failure!" }
        DebugUtils.printStackTrace(2)
        block()
    }

    // When enabled, failed assertions throw instead of only being logged
    var hardAssertionsEnabled: Boolean = false
}
