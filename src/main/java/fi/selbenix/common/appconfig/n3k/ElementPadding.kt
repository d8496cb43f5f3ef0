package fi.selbenix.common.appconfig.n3k

/**
 * Read from {"all": pad}, {"horizontal": pad, "vertical": pad} or
 * {"top": pad, "left": pad, "bottom": pad, "right": pad}.
 */
sealed class ElementPadding {
    data class AllSides(
        val top: ParsedPadding,
        val left: ParsedPadding,
        val bottom: ParsedPadding,
        val right: ParsedPadding,
    ) : ElementPadding()

    /**
     * The object needs both "horizontal" and "vertical", even if only one of them is meant.
     */
    data class Directional(
        val horizontal: ParsedPadding,
        val vertical: ParsedPadding,
    ) : ElementPadding()

    data class Single(val padding: ParsedPadding) : ElementPadding()
}
