package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.EvaluationNamespace
import fi.selbenix.maggio.library.n3k.RunError

/**
 * getAttr(object, name) looks a name up in a namespace or map chosen at run time.
 */
internal val getAttrFunc = AnyFunc { args ->
    if (args.size != 2) throw RunError.BadNumberOfArguments(2, args.size)
    // The name is checked first, so a non-string name fails even when the object is null.
    val name = args[1] as? String ?: throw RunError.ParameterConversionFailure(1, args[1], String::class.toString())
    when (val target = args[0]) {
        // A null object gives null instead of an error, so lookups on a missing value stay null.
        null -> null
        is EvaluationNamespace -> target[name]
        is Map<*, *> -> target[name]
        else -> throw RunError.ParameterConversionFailure(0, target, EvaluationNamespace::class.toString())
    }
}
