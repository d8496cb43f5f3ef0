/*
 * Pairs a product tag with the name shown for it.
 */
package fi.selbenix.editions

public data class EditionsProduct(
    public val tag: String,
    public val displayName: String,
)
