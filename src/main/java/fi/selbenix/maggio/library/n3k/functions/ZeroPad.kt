/*
 * Formats an integer left-padded with zeros to a minimum width, after requiring exactly two
 * arguments that convert to Int.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.RunError

val zeroPadFunc = AnyFunc { args ->
    if (args.size != 2) {
        throw RunError.BadNumberOfArguments(2, count = args.size)
    }
    
    val value = numberAsInt(args[0]) ?: throw RunError.ParameterConversionFailure(0, args[0], Int::class.toString())
    val width = numberAsInt(args[1]) ?: throw RunError.ParameterConversionFailure(1, args[1], Int::class.toString())
    
    value.zeroPadded(width)
}

private fun Int.zeroPadded(width: Int): String {
    // For example, 7 with width 3 gives "007"; a number longer than the width is not truncated.
    return "%0${width}d".format(this)
}
