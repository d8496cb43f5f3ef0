/*
 * Equal name, weight and style give equal keys and hash codes.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.FontStyle

internal data class TypefaceKey(
    val name: String,
    val weight: Int,
    val style: FontStyle
)
