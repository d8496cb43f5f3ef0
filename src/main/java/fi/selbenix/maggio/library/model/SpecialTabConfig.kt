/*
 * Holds an optional tab title with an integer pinning value.
 */
package fi.selbenix.maggio.library.model

data class SpecialTabConfig(val title: String?, val pinning: Int)
