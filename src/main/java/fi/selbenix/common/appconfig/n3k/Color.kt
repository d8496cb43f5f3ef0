/*
 * Turns a "#"-prefixed hex string into an ARGB int, or null when it cannot be read.
 */
package fi.selbenix.common.appconfig.n3k

/**
 * An ARGB colour, read from "#RRGGBB" or "#AARRGGBB".
 */
data class Color(val asColorInt: Int) {
    companion object {
        fun parse(string: String): Color? {
            if (!string.startsWith("#")) return null
            val hex = string.substring(1)
            val value = hex.toLongOrNull(16) ?: return null
            return when (hex.length) {
                // Six digits get full alpha, e.g. "#336699" becomes 0xFF336699; eight keep their
                // own alpha.
                6 -> Color((0xFF000000 or value).toInt())
                8 -> Color(value.toInt())
                else -> null
            }
        }
    }
}
