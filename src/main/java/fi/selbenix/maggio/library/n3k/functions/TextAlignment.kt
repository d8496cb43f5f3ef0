/*
 * Maps an expression's alignment name to TextAlignment. A null argument gives null, and the match
 * is exact and case-sensitive, so "Left" or any other string fails with a conversion error.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.common.appconfig.n3k.TextAlignment
import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.RunError

/**
 * textAlignment("left"), "center", "right" or "justified".
 */
internal val textAlignmentFunc = AnyFunc { args ->
    if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
    if (args[0] == null) return@AnyFunc null
    when (args[0]) {
        "left" -> TextAlignment.LEFT
        "center" -> TextAlignment.CENTER
        "right" -> TextAlignment.RIGHT
        "justified" -> TextAlignment.JUSTIFIED
        else -> throw RunError.ParameterConversionFailure(0, args[0], TextAlignment::class.toString())
    }
}
