/*
 * Returns true only when every argument is null; an empty argument list also yields true.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc

val isNilFunc = AnyFunc { args ->
    args.all { v ->
        when (v) {
            null -> true
            else -> false
        }
    }
}
