package fi.selbenix.common.appconfig.n3k

/**
 * Maps a family, weight and style used by text styles to a typeface name of the system, e.g.
 * "sans-serif" or "serif".
 */
data class FontSpecification(
    val family: String,
    val weight: Int,
    val style: FontStyle,
    val typeface: String,
)
