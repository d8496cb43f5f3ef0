package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

/**
 * Passes that change a finished layout: placeholder images removed from rows that only hold
 * placeholders, heights evened out in carousels and in groups of a list layout style, and small
 * group items reordered.
 */
data class LayoutModifiers(
    val forceUniformHeight: List<UniformHeight> = emptyList(),
    val forceUniformHeightInCarousel: Boolean = false,
    val removeAdjacentPlaceholderImages: AdjacentPlaceholderImageRemoval? = null,
    val smallGroupItemReordering: SmallGroupItemReordering? = null,
) {
    /**
     * The ids of the image nodes whose placeholders are removed.
     */
    data class AdjacentPlaceholderImageRemoval(
        val id: List<String>,
    )

    /**
     * Has no defaults, so Gson reads a missing requireCollection as false and a missing
     * listLayoutStyle as null.
     */
    data class UniformHeight(
        val listLayoutStyle: String?,
        val requireCollection: Boolean,
    )

    /**
     * The rule applies on screens whose conditional holds.
     */
    data class SmallGroupItemReordering(
        val conditional: ExpressionTreeNode,
        val rule: Rule,
    ) {
        /**
         * Read from the JSON name "flowTwoColumns", which is the only rule.
         */
        enum class Rule {
            @SerializedName("flowTwoColumns") FLOW_TWO_COLUMNS,
        }
    }
}
