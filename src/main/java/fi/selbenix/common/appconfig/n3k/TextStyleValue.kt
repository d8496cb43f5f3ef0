package fi.selbenix.common.appconfig.n3k

/**
 * The colour is a colour value, {"value": {"light": "#..", "dark": "#.."}}, or the name of a colour,
 * {"ref": "name"}.
 */
data class TextStyleValue(
    val alignment: TextAlignment,
    val color: ColorValue,
    val extraHeight: ExpressionTreeNode?,
    val family: String,
    val letterSpacing: ExpressionTreeNode?,
    val lineHeightMultiplier: ExpressionTreeNode?,
    val lineSpacing: ExpressionTreeNode?,
    val size: ExpressionTreeNode,
    val style: FontStyle,
    val weight: Int,
) {
    /**
     * The two nullable fields mirror the two JSON forms above; the one that is set tells which
     * form was read.
     */
    data class ColorValue(
        val asValue: Value?,
        val asRef: Ref?,
    ) {
        /**
         * The {"value": ..} form, with its light and dark colours.
         */
        data class Value(val variants: ColorVariants)

        data class Ref(val reference: String)
    }
}
