/*
 * Turns one styling container node into a DisplayItem.Styling when called with an evaluation
 * context, or returns null when its includeIf check fails. Expressions are evaluated inside the
 * namespace produced by running the node's bindings, so padding, size, colors, shadow and children
 * all see the same bound names. Each child node is laid out through calculator.displayItem with
 * the container's height and its width minus padding. The collected children become the
 * container's vertical child list.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.StylingContentNode

/**
 * The constructor values fix the layout inputs: forceHeight, when given, wins over the node's own
 * height expression, and availableWidth is used only when the node sets no width.
 */
internal class StylingItemEvaluation(
    private val node: StylingContentNode,
    private val calculator: SizeCalculator,
    private val namespace: SplitNamespace,
    private val forceHeight: Double?,
    private val availableWidth: Double,
    private val itemInfo: ItemInfo,
    private val columnSpan: Int,
    private val layoutModifiers: StylingLayoutModifiers,
) : (EvaluationContext) -> DisplayItem.Styling? {
    override fun invoke(evaluationContext: EvaluationContext): DisplayItem.Styling? {
        if (!evaluateIncludeIf(node.includeIf, calculator.log, evaluationContext)) {
            return null
        } else {

            // The bindings are resolved once per call, and the run block below receives the
            // namespace they produce as ns. The block's last expression is the returned item.
            val bindings = Bindings.tryWithSpecBindings(node.bindings, calculator.log, evaluationContext)
            val childItems = mutableListOf<DisplayItem>()

            return bindings.run(namespace) { ns ->
                val padding = node.padding?.let {
                    calculator.edgeInsets(it, ns).rounded(calculator.rounder)
                } ?: EdgeInsets.zero

                val realHeight = forceHeight
                    ?: node.height?.let {
                        calculator.optionalEvaluate(it, node, "height", ns)?.forceAsRounded(calculator)
                    }

                val nodeWidth = node.width?.let {
                    calculator.requireEvaluate(it, node, "width", ns).forceAsRounded(calculator)
                }
                // realWidth is passed to the children, while the item's own width field keeps
                // nodeWidth, which stays null when the node sets no width.
                val realWidth = nodeWidth ?: availableWidth

                // Each color goes through calculator.color only when its expression produced a
                // value. An absent color stays null, and a missing background later becomes clear.
                val backgroundColor = node.backgroundColor?.let {
                    calculator.requireEvaluate(it, node, "backgroundColor", ns)
                }?.let { calculator.color(it) }
                val scrollBackgroundColor = node.scrollBackgroundColor?.let {
                    calculator.optionalEvaluate(it, node, "scrollBackgroundColor", ns)
                }?.let { calculator.color(it) }
                val borderColor = node.borderColor?.let {
                    calculator.optionalEvaluate(it, node, "borderColor", ns)
                }?.let { calculator.color(it) }
                val borderWidth = node.borderWidth?.let {
                    calculator.optionalEvaluate(it, node, "borderWidth", ns)?.forceAsRounded(calculator)
                }
                val cornerRadius = node.cornerRadius?.let {
                    calculator.requireEvaluate(it, node, "cornerRadius", ns).forceAsRounded(calculator)
                }
                val shadow = node.shadow?.let { shadowNode ->
                    val shadowColor = calculator.color(
                        calculator.requireEvaluate(shadowNode.color, node, "shadow.color", ns)
                    )
                    // The shadow exists only when its color converts to a non-null value. Radius
                    // and offsets are evaluated only in that case, and offsetX and offsetY become
                    // the Size width and height.
                    shadowColor?.let { color ->
                        DisplayShadow(
                            color,
                            calculator.requireEvaluate(shadowNode.radius, node, "shadow.radius", ns).forceAsRounded(calculator),
                            Size(
                                width = calculator.requireEvaluate(shadowNode.offsetX, node, "shadow.offsetX", ns).forceAsRounded(calculator),
                                height = calculator.requireEvaluate(shadowNode.offsetY, node, "shadow.offsetY", ns).forceAsRounded(calculator),
                            ),
                        )
                    }
                }

                // Children are added in node order, and each is offered realWidth minus
                // padding.width. With availableWidth 320 and a padding width of 32, a child is
                // offered 288.
                node.content.content.forEach { childNode ->
                    childItems += calculator.displayItem(
                        childNode,
                        itemInfo,
                        realHeight,
                        realWidth - padding.width,
                        columnSpan,
                        layoutModifiers,
                        ns,
                    )
                }

                // The list layout style is read only for article items; every other ItemInfo kind
                // gives null.
                val listStyle = (itemInfo as? ItemInfo.Article)?.info?.article?.listLayoutStyleType
                val tapTarget = node.tapTarget?.let { calculator.optionalEvaluate(it, node, "tapTarget", ns) }
                val accessibilityIdentifier = node.anchor?.let {
                    // An anchor value that is not a String becomes null instead of failing.
                    calculator.optionalEvaluate(it, node, "anchor", ns) as? String
                }

                // An unset corner radius becomes 0.0. Height is realHeight, so a forced height
                // reaches the item even when the node sets none.
                DisplayItem.Styling(
                    anchor = accessibilityIdentifier,
                    backgroundColor = backgroundColor ?: DisplayColorVariants.clear,
                    bindings = node.bindings,
                    borderColor = borderColor,
                    borderWidth = borderWidth,
                    childLayout = DisplayItem.Styling.ChildLayout.LinearVertical,
                    cornerRadius = cornerRadius ?: 0.0,
                    children = childItems,
                    columnSpan = columnSpan,
                    float = node.float,
                    height = realHeight,
                    id = node.id,
                    listLayoutStyle = listStyle,
                    maxY = node.maxY,
                    minHeight = node.minHeight,
                    padding = padding,
                    positionSwitch = node.positionSwitch,
                    scrollBackground = scrollBackgroundColor,
                    shadow = shadow,
                    squeezeOrder = node.squeezeOrder,
                    tapTarget = tapTarget,
                    width = nodeWidth,
                    x = node.x,
                    y = node.y,
                )
            }
        }
    }

    /**
     * Converts an evaluated value with forceAsDouble, then passes it through the calculator's
     * rounder so every size here is rounded the same way.
     */
    private fun Any.forceAsRounded(calculator: SizeCalculator): Double = calculator.rounder(forceAsDouble())
}
