/*
 * A laid-out display item, holding its frame, its parent's offset within the article and its
 * positioned children, which expression evaluation reads by property name. `get` maps names to
 * frame geometry and baselines. For a text item a baseline is the frame top plus the top padding
 * plus the text's own baseline offset. Any other item uses the frame bottom as its baseline.
 * "articleFrame" moves the frame by `parentInArticle` into article coordinates.
 */
package fi.selbenix.maggio.library.n3k

data class PositionedItem (
        val frame: LayoutRect,
        val parentInArticle: LayoutPoint,
        val displayItem: DisplayItem,
        val children: List<PositionedItem>
): EvaluationNamespace {
    val nodeId: String?
        get() = displayItem.nodeId

    /**
     * There is no else branch, so each new DisplayItem kind must be given a case here. Styling and
     * Spacer are the only kinds that are not squeezable.
     */
    val isSqueezable: Boolean
        get() = when (displayItem) {
            is DisplayItem.Text -> true
            is DisplayItem.Image -> true
            is DisplayItem.Rectangle -> true
            is DisplayItem.Styling -> false
            DisplayItem.Spacer -> false
        }

    override fun get(name: String): Any? {
        // Any name not listed here yields null.
        return when (name) {
            "baseline" -> {
                // "baseline" and "firstBaseline" give the same value. For example, y 100, top
                // padding 8 and textFirstBaseline 14 give 122.
                when (val displayItem = displayItem) {
                    is DisplayItem.Text -> frame.y + displayItem.padding.top + displayItem.textFirstBaseline
                    else -> frame.maxY
                }
            }
            "firstBaseline" -> {
                when (val displayItem = displayItem) {
                    is DisplayItem.Text -> frame.y + displayItem.padding.top + displayItem.textFirstBaseline
                    else -> frame.maxY
                }
            }
            "lastBaseline" -> {
                when (val displayItem = displayItem) {
                    is DisplayItem.Text -> frame.y + displayItem.padding.top + displayItem.textLastBaseline
                    else -> frame.maxY
                }
            }
            "x" -> frame.x
            "y" -> frame.y
            "height" -> frame.height
            "width" -> frame.width

            "maxX" -> frame.maxX
            "maxY" -> frame.maxY

            "minX" -> frame.x
            "minY" -> frame.y
            "midX" -> frame.midX
            "midY" -> frame.midY
            "articleFrame" -> {
                // Only x and y are shifted: a frame x of 10 under a parent at 200 becomes 210. The
                // two baselines stay offsets from the frame top and are null for non-text items.
                ArticleRelativePositionedItem(
                    LayoutRect(
                        frame.x + parentInArticle.x,
                        frame.y + parentInArticle.y,
                        frame.width,
                        frame.height
                    ),
                    when (val displayItem = displayItem) {
                        is DisplayItem.Text -> displayItem.textFirstBaseline + displayItem.padding.top
                        else -> null
                    },
                    when (val displayItem = displayItem) {
                        is DisplayItem.Text -> displayItem.textLastBaseline + displayItem.padding.top
                        else -> null
                    }
                )
            }
            else -> null
        }
    }

    /**
     * Delegates unchanged to the interface's default lookup.
     */
    override fun value(key: List<String>): Any? {
        return super.value(key)
    }
}
