/*
 * Adapts Kotlin number and string functions into AnyFunc expression functions, and adds round and
 * length. Each function first checks the argument count, then returns null for a null argument,
 * and only then converts, so a null never reaches double or numberAsInt.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.RunError

// Expression functions made from Kotlin functions: the arguments are checked and converted, and a
// null argument gives null.

internal fun numberAsInt(value: Any?): Int? = when (value) {
    is Int -> value
    is Long -> value.toInt()
    is Number -> value.toDouble().takeIf { it % 1.0 == 0.0 }?.toInt()
    else -> null
}

/**
 * Any Number is widened to Double, so an Int 3 becomes 3.0. Null and non-numbers fail with the
 * argument's index.
 */
private fun double(args: List<Any?>, index: Int): Double =
    (args[index] as? Number)?.toDouble() ?: throw RunError.ParameterConversionFailure(index, args[index], Double::class.toString())

internal fun wrapDoubleDoubleFunc1(function: (Double) -> Double) = AnyFunc { args ->
    if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
    if (args[0] == null) null else function(double(args, 0))
}

internal fun wrapDoubleDoubleDoubleFunc2(function: (Double, Double) -> Double) = AnyFunc { args ->
    if (args.size != 2) throw RunError.BadNumberOfArguments(2, args.size)
    if (args[0] == null || args[1] == null) null else function(double(args, 0), double(args, 1))
}

internal fun wrapIntBoolFunc1(function: (Int) -> Boolean) = AnyFunc { args ->
    if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
    if (args[0] == null) {
        null
    } else {
        // numberAsInt accepts only whole values: 4.0 gives 4, while 4.5 gives null and so a
        // conversion failure.
        function(numberAsInt(args[0]) ?: throw RunError.ParameterConversionFailure(0, args[0], Int::class.toString()))
    }
}

internal fun wrapStringStringFunc1(function: (String) -> String) = AnyFunc { args ->
    if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
    if (args[0] == null) {
        null
    } else {
        function(args[0] as? String ?: throw RunError.ParameterConversionFailure(0, args[0], String::class.toString()))
    }
}

/**
 * round(x) to the nearest whole number, round(x, digits) to that many decimals.
 */
internal val roundFunc = AnyFunc { args ->
    if (args.size != 1 && args.size != 2) throw RunError.BadNumberOfArguments(1, args.size)
    if (args[0] == null) return@AnyFunc null
    val value = double(args, 0)
    // Without a second argument digits is 0, so the factor is 1 and the result is the nearest
    // whole number, still as a Double.
    val digits = if (args.size == 2) numberAsInt(args[1]) ?: throw RunError.ParameterConversionFailure(1, args[1], Int::class.toString()) else 0
    val factor = Math.pow(10.0, digits.toDouble())
    // For round(1.236, 2) the factor is 100, Math.round(123.6) is 124, and 124 / 100 gives 1.24.
    Math.round(value * factor) / factor
}

/**
 * The length of a string, or the number of elements of a list or map.
 */
internal val lengthFunc = AnyFunc { args ->
    if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
    // Strings count UTF-16 chars, collections their elements and maps their entries.
    when (val value = args[0]) {
        null -> null
        is CharSequence -> value.length
        is Collection<*> -> value.size
        is Map<*, *> -> value.size
        else -> throw RunError.ParameterConversionFailure(0, value, "String, List or Map")
    }
}
