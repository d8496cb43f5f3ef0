/*
 * Plain immutable holders for four to seven values of independent types. As data classes they get
 * equality, hashCode, copy and positional destructuring.
 */
package fi.selbenix.common.utils

data class Tuple4<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)

data class Tuple5<A, B, C, D, E>(val first: A, val second: B, val third: C, val fourth: D, val fifth: E)

data class Tuple6<A, B, C, D, E, F>(val first: A, val second: B, val third: C, val fourth: D, val fifth: E, val sixth: F)

data class Tuple7<A, B, C, D, E, F, G>(
    val first: A, val second: B, val third: C, val fourth: D, val fifth: E, val sixth: F, val seventh: G,
)
