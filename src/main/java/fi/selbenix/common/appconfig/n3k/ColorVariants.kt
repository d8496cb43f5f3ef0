package fi.selbenix.common.appconfig.n3k

/**
 * A colour for the light and the dark colour mode.
 */
data class ColorVariants(
    val light: Color,
    val dark: Color,
)
