/*
 * Expands a foreach node into a styling item with children built from its evaluated source list.
 * After includeIf passes, each list element gets a scope binding foreachIndex, foreachItem and
 * foreachCount, in which a ForEachElementStylingLambda builds that element's styling. The children
 * are then laid out vertically or as a centered horizontal flow, with an optional evaluated width.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ChildLayout
import fi.selbenix.common.appconfig.n3k.FlowAlignment
import fi.selbenix.common.appconfig.n3k.ForEachNode

internal class ForEachItemLambda(
    private val node: ForEachNode,
    private val calculator: SizeCalculator,
    private val itemInfo: ItemInfo,
    private val columnSpan: Int,
    private val namespace: SplitNamespace,
    private val availableWidth: Double,
    private val layoutModifiers: StylingLayoutModifiers
) : (EvaluationContext) -> DisplayItem.Styling? {
    override fun invoke(evaluationContext: EvaluationContext): DisplayItem.Styling? {

        if (!evaluateIncludeIf(node.includeIf, calculator.log, evaluationContext)) {
            return null
        }

        val sourceValue = evaluate(node.source, evaluationContext)

        // Any non-list source, null included, is logged with its value and drops the whole node.
        val sourceList = (sourceValue as? List<*>)
        if (sourceList == null) {
            calculator.log.warn(
                "ForEach source was not a list",
                null,
                mapOf("sourceValue" to (sourceValue ?: "(null)"))
            )
            return null
        }

        // Only article items supply a list layout style; for other item kinds, every child and the
        // container get null.
        val itemListLayoutStyle = (itemInfo as? ItemInfo.Article)?.info?.article?.listLayoutStyleType

        val children = sourceList
            .mapIndexed { index, item ->
                val value = mapOf(
                    "foreachIndex" to index,
                    "foreachItem" to item,
                    "foreachCount" to sourceList.size
                )
                val forEachScope = Bindings.makeWithNames(value, evaluationContext)
                forEachScope.run(
                    SplitNamespace(namespace, emptyMap()),
                    ForEachElementStylingLambda(
                        node = node,
                        columnSpan = columnSpan,
                        itemListLayoutStyle = itemListLayoutStyle,
                        calculator = calculator,
                        itemInfo = itemInfo,
                        availableWidth = availableWidth,
                        layoutModifiers = layoutModifiers,
                    )
                )
            }
            .mapNotNull { it }


        val childLayout = when (node.childLayout) {
            ChildLayout.LINEAR_VERTICAL, null -> DisplayItem.Styling.ChildLayout.LinearVertical
            ChildLayout.FLOW_HORIZONTAL -> {
                // A flow layout without a width is still built; only a warning is logged.
                if (node.width == null) {
                    calculator.log.warn("No width specified for foreach node with flowHorizontal childLayout")
                }
                DisplayItem.Styling.ChildLayout.FlowHorizontal(FlowAlignment.CENTER)
            }
        }

        return DisplayItem.Styling.makeWithDefaults(
            children = children,
            childLayout = childLayout,
            columnSpan = columnSpan,
            renderWidth = node.width?.let { calculator.optionalEvaluate(it, node, "width", namespace) }?.forceAsRounded(calculator),
            itemListLayoutStyle = itemListLayoutStyle
        )
    }

    /**
     * Converts the value to a double and rounds it with the calculator's rounder.
     */
    private fun Any?.forceAsRounded(calculator: SizeCalculator): Double =
        calculator.rounder(forceAsDouble()).toDouble()
}
