/*
 * Expression functions that build light and dark colour pairs. Arguments pass through colorInt to
 * become ARGB ints, which are wrapped in DisplayColorVariants. colorWithAlpha rewrites the alpha
 * byte of an existing pair. A wrong argument count or a value that cannot be converted raises a
 * RunError.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.common.appconfig.n3k.Color
import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.DisplayColorVariants
import fi.selbenix.maggio.library.n3k.RunError

/**
 * A string goes through Color.parse and an Int is used as it is. A string that does not parse, or
 * a value of any other type, fails with the argument's index.
 */
private fun colorInt(args: List<Any?>, index: Int): Int = when (val value = args[index]) {
    is String -> Color.parse(value)?.asColorInt
    is Int -> value
    else -> null
} ?: throw RunError.ParameterConversionFailure(index, args[index], Color::class.toString())

/**
 * color("#RRGGBB") or color("#AARRGGBB"), the same in light and dark mode.
 */
internal val colorSingleFunc = AnyFunc { args ->
    if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
    DisplayColorVariants.single(colorInt(args, 0))
}

internal val colorLightDarkFunc = AnyFunc { args ->
    if (args.size != 2) throw RunError.BadNumberOfArguments(2, args.size)
    DisplayColorVariants(colorInt(args, 0), colorInt(args, 1))
}

/**
 * colorWithAlpha(color, alpha) with alpha from 0 to 1 replaces the alpha of both variants.
 */
internal val colorWithAlphaFunc = AnyFunc { args ->
    if (args.size != 2) throw RunError.BadNumberOfArguments(2, args.size)
    val color = args[0] as? DisplayColorVariants
        ?: throw RunError.ParameterConversionFailure(0, args[0], DisplayColorVariants::class.toString())
    val alpha = (args[1] as? Number)?.toDouble()
        ?: throw RunError.ParameterConversionFailure(1, args[1], Double::class.toString())
    // Alpha is clamped to 0..1, scaled to 0..255 and shifted into the top byte, so 0.5 gives 127
    // shl 24. Masking each variant with 0xFFFFFF keeps only its RGB.
    val alphaBits = (alpha.coerceIn(0.0, 1.0) * 255).toInt() shl 24
    DisplayColorVariants((color.light and 0xFFFFFF) or alphaBits, (color.dark and 0xFFFFFF) or alphaBits)
}
