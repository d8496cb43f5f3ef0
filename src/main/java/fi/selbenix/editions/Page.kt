package fi.selbenix.editions

/**
 * One page of editions; an empty page follows the last one.
 */
public data class Page(
    public val editions: List<Edition>,
)
