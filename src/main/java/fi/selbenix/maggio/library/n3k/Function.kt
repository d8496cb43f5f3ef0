/*
 * Builds the table of names that the expression language can look up: fixed color values, boolean,
 * string and numeric literals, macro namespaces, and callable functions. makeStandardFunctions
 * wraps the map from makeStandardFunctionsMap in a MapNamespace. Most inline functions share one
 * shape. They check the argument count, return null when the single argument is null, and then
 * cast or convert it. If that fails, they throw a RunError naming the argument index and the
 * expected class. The environment supplies isSignedIn and the locale used by lowercase and
 * uppercase, so each map is tied to the environment it was built from.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Color
import fi.selbenix.maggio.library.n3k.functions.areSameDay
import fi.selbenix.maggio.library.n3k.functions.colorLightDarkFunc
import fi.selbenix.maggio.library.n3k.functions.colorSingleFunc
import fi.selbenix.maggio.library.n3k.functions.colorWithAlphaFunc
import fi.selbenix.maggio.library.n3k.functions.getAttrFunc
import fi.selbenix.maggio.library.n3k.functions.isEmptyFunc
import fi.selbenix.maggio.library.n3k.functions.isNilFunc
import fi.selbenix.maggio.library.n3k.functions.isSameYear
import fi.selbenix.maggio.library.n3k.functions.isToday
import fi.selbenix.maggio.library.n3k.functions.lengthFunc
import fi.selbenix.maggio.library.n3k.functions.numberAsInt
import fi.selbenix.maggio.library.n3k.functions.roundFunc
import fi.selbenix.maggio.library.n3k.functions.textAlignmentFunc
import fi.selbenix.maggio.library.n3k.functions.wrapDoubleDoubleDoubleFunc2
import fi.selbenix.maggio.library.n3k.functions.wrapDoubleDoubleFunc1
import fi.selbenix.maggio.library.n3k.functions.wrapIntBoolFunc1
import fi.selbenix.maggio.library.n3k.functions.wrapStringStringFunc1
import fi.selbenix.maggio.library.n3k.functions.zeroPadFunc
import fi.selbenix.maggio.library.n3k.macros.DateFormat
import fi.selbenix.maggio.library.n3k.macros.Filter
import fi.selbenix.maggio.library.n3k.macros.If
import fi.selbenix.maggio.library.n3k.macros.LastWhere
import fi.selbenix.maggio.library.n3k.macros.OptMap

import java.util.Date
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Each call builds a fresh map and namespace, so two calls with different environments do not
 * share entries.
 */
internal fun makeStandardFunctions(environment: FunctionEnvironment) =
    MapNamespace(makeStandardFunctionsMap(environment))

/**
 * isSignedIn is read from the environment once, while the map is being built. The locale is read
 * each time lowercase or uppercase runs, because it sits inside their lambdas.
 */
internal fun makeStandardFunctionsMap(environment: FunctionEnvironment): Map<String, Any> {
    // mapOf keeps the last value for a repeated key, so a new entry under an existing name would
    // silently replace the earlier one.
    return mapOf(
        //////
        // Variables
        //////
        // Colors
        "clearColor" to DisplayColorVariants.clear,
        "amberColor" to DisplayColorVariants.single(Color.rgb(0xFF, 0xBF, 0x00)),
        "azureColor" to DisplayColorVariants.single(Color.rgb(0x00, 0x7F, 0xFF)),
        "blueColor" to DisplayColorVariants.single(Color.rgb(0x00, 0x00, 0xFF)),
        "blackColor" to DisplayColorVariants.single(Color.rgb(0x00, 0x00, 0x00)),
        "cadmiumColor" to DisplayColorVariants.single(Color.rgb(0xE3, 0x00, 0x22)),
        "celadonColor" to DisplayColorVariants.single(Color.rgb(0xAC, 0xE1, 0xAF)),
        "cyanColor" to DisplayColorVariants.single(Color.rgb(0x00, 0xFF, 0xFF)),
        "greenColor" to DisplayColorVariants.single(Color.rgb(0x00, 0xFF, 0x00)),
        "indigoColor" to DisplayColorVariants.single(Color.rgb(0x4B, 0x00, 0x82)),
        "lavenderColor" to DisplayColorVariants.single(Color.rgb(0xF4, 0xBB, 0xFF)),
        "limeColor" to DisplayColorVariants.single(Color.rgb(0xBF, 0xFF, 0x00)),
        "magentaColor" to DisplayColorVariants.single(Color.rgb(0xFF, 0x00, 0xFF)),
        "orangeColor" to DisplayColorVariants.single(Color.rgb(0xFF, 0xA5, 0x00)),
        "pinkColor" to DisplayColorVariants.single(Color.rgb(0xFF, 0xC0, 0xCB)),
        "redColor" to DisplayColorVariants.single(Color.rgb(0xFF, 0x00, 0x00)),
        "violetColor" to DisplayColorVariants.single(Color.rgb(0xEE, 0x82, 0xEE)),
        "whiteColor" to DisplayColorVariants.single(Color.rgb(0xFF, 0xFF, 0xFF)),
        "yellowColor" to DisplayColorVariants.single(Color.rgb(0xFF, 0xFF, 0x00)),

        // Boolean (Constant) Literals
        "false" to false,
        "true" to true,

        // String Literals
        "platform" to "Android",

        // Numeric Literals
        "version" to 2024060180,

        // Namespaces
        "dateFormat" to DateFormat,
        "filter" to Filter,
        "if" to If,
        "lastWhere" to LastWhere,
        "optMap" to OptMap,

        //////
        // Functions
        //////
        "areSameDay" to object : AnyFunc {
            // Requires exactly two arguments. Unlike the one-argument functions below, it has no
            // null shortcut, so a null in either slot fails the Date cast and throws
            // ParameterConversionFailure with that slot's index, 0 or 1.
            override fun run(args: List<Any?>): Any? {
                if (args.size != 2) throw RunError.BadNumberOfArguments(2, args.size)
                val lhsDate = args[0] as? Date ?: throw RunError.ParameterConversionFailure(0, args[0], Date::class.toString())
                val rhsDate = args[1] as? Date ?: throw RunError.ParameterConversionFailure(1, args[1], Date::class.toString())
                return areSameDay(lhsDate, rhsDate)
            }
        },
        "ceil" to wrapDoubleDoubleFunc1(::ceil),
        "color" to colorSingleFunc,
        "colorLightDark" to colorLightDarkFunc,
        "colorWithAlpha" to colorWithAlphaFunc,
        "double" to object : AnyFunc {
            // A null argument passes through as null. Any other value goes to asDouble, and a null
            // result from that conversion is reported as a failure for index 0.
            override fun run(args: List<Any?>): Any? {
                if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
                if (args[0] == null) return null
                return args[0]?.asDouble() ?: throw RunError.ParameterConversionFailure(0, args[0], Double::class.toString())
            }
        },
        "floor" to wrapDoubleDoubleFunc1(::floor),
        "font" to object : AnyFunc {
            // Returns its string argument unchanged. A non-string value such as the number 12
            // throws instead of being turned into text.
            override fun run(args: List<Any?>): Any? {
                if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
                if (args[0] == null) return null
                return args[0] as? String ?: throw RunError.ParameterConversionFailure(0, args[0], String::class.toString())
            }
        },
        "getAttr" to getAttrFunc,
        "int" to object : AnyFunc {
            // Conversion is left to numberAsInt. Only a null result from it counts as a failure,
            // and the null argument is handled before numberAsInt is reached.
            override fun run(args: List<Any?>): Any? {
                if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
                if (args[0] == null) return null
                return numberAsInt(args[0])
                    ?: throw RunError.ParameterConversionFailure(0, args[0], Int::class.toString())
            }
        },
        "isEmpty" to isEmptyFunc,
        "isEven" to wrapIntBoolFunc1 { it % 2 == 0 },
        "isNil" to isNilFunc,
        "isOdd" to wrapIntBoolFunc1 { it % 2 != 0 },
        "isSameYear" to object : AnyFunc {
            // Takes one date, not a pair as areSameDay does. The other side of the comparison is
            // chosen inside isSameYear. A null date yields null rather than an error.
            override fun run(args: List<Any?>): Any? {
                if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
                if (args[0] == null) return null
                val date = args[0] as? Date ?: throw RunError.ParameterConversionFailure(0, args[0], Date::class.toString())
                return isSameYear(date)
            }
        },
        "isSignedIn" to environment.isSignedIn,
        "isToday" to object : AnyFunc {
            // Follows the same pattern as isSameYear: one argument, null yields null, and a
            // non-Date value throws with index 0.
            override fun run(args: List<Any?>): Any? {
                if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
                if (args[0] == null) return null
                val date = args[0] as? Date ?: throw RunError.ParameterConversionFailure(0, args[0], Date::class.toString())
                return isToday(date)
            }
        },
        "length" to lengthFunc,
        "lowercase" to wrapStringStringFunc1 { s -> s.lowercase(environment.locale) },
        "max" to wrapDoubleDoubleDoubleFunc2(::max),
        "min" to wrapDoubleDoubleDoubleFunc2(::min),
        "not" to object : AnyFunc {
            // Accepts only Boolean values. not(nil) gives nil rather than true, and a number such
            // as 0 throws instead of being treated as false.
            override fun run(args: List<Any?>): Any? {
                if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
                if (args[0] == null) return null
                val value = args[0] as? Boolean ?: throw RunError.ParameterConversionFailure(0, args[0], Boolean::class.toString())
                return !value
            }
        },
        "round" to roundFunc,
        "textAlignment" to textAlignmentFunc,
        "uppercase" to wrapStringStringFunc1 { s -> s.uppercase(environment.locale) },

        // Identity function that only accepts strings (or nil).
        "url" to object : AnyFunc {
            // The body matches font: no parsing or checking of the text happens here, so any
            // string is returned as it is.
            override fun run(args: List<Any?>): Any? {
                if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
                if (args[0] == null) return null
                return args[0] as? String ?: throw RunError.ParameterConversionFailure(0, args[0], String::class.toString())
            }
        },

        "zeroPad" to zeroPadFunc,
    )
}
