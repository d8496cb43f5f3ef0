/*
 * Returns true only when every argument is null or an empty string, list, map or set.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc

/**
 * With no arguments, all() yields true.
 */
val isEmptyFunc = AnyFunc { args ->
    args.all { v ->
        when (v) {
            null -> true
            is String -> v.isEmpty()
            is List<*> -> v.isEmpty()
            is Map<*, *> -> v.isEmpty()
            is Set<*> -> v.isEmpty()
            else -> false
        }
    }
}
