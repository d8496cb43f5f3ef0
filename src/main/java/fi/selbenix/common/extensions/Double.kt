package fi.selbenix.common.extensions

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Checks if it is close enough to zero, given [threshold], which defaults to a value that should be
 * suitable for most purposes.
 */
public fun Double.isAlmostZero(threshold: Double = sqrt(Math.ulp(1.0))): Boolean {
    // A zero or negative threshold fails with IllegalStateException, since no value could ever
    // fall below it.
    check(threshold > 0)
    return abs(this) < threshold
}

/**
 * Checks if it is close enough to [that] for equality testing, using a threshold that should be
 * suitable for most purposes.
 */
public infix fun Double.almostEquals(that: Double): Boolean {
    // With the default threshold (about 1.5e-8), 1.0 and 1.00000001 compare as equal, while 1.0
    // and 1.0000001 do not.
    return (this - that).isAlmostZero()
}
