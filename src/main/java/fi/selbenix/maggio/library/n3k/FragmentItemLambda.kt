/*
 * Resolves a fragment node into a styling item. Once includeIf passes, the source must evaluate to
 * a string naming one of the layout spec's fragment layouts, and that fragment's content is styled
 * by the calculator with this lambda's sizes, columns, modifiers and namespace. A non-string
 * source or an unknown name logs a warning and yields null.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.FragmentNode

internal class FragmentItemLambda(
    private val node: FragmentNode,
    private val calculator: SizeCalculator,
    private val itemInfo: ItemInfo,
    private val availableHeight: Double?,
    private val availableWidth: Double,
    private val columnSpan: Int,
    private val layoutModifiers: StylingLayoutModifiers,
    private val namespace: SplitNamespace
) : (EvaluationContext) -> DisplayItem.Styling? {
    override fun invoke(evaluationContext: EvaluationContext): DisplayItem.Styling? {
        if (!evaluateIncludeIf(node.includeIf, calculator.log, evaluationContext)) {
            return null
        }

        val sourceValue = evaluate(node.source, evaluationContext)
        val fragmentName = sourceValue as? String ?: run {
            calculator.log.warn(
                "Fragment source value was not string",
                null,
                mapOf("sourceValue" to (sourceValue ?: "(null)"))
            )
            return null
        }
        // The fragment name is pushed as log context, so warnings from the lookup and styling
        // carry it; the finally block pops it on every exit, including the early null return.
        calculator.log.addContextKey("fragment.source.name", fragmentName)
        try {

            // If several fragment layouts share the name, the first one in the list is used.
            val fragmentNode = calculator.layoutSpec.fragmentLayouts.find { it.name == fragmentName }?.content ?: run {
                calculator.log.warn("No fragment with name found")
                return null
            }

            return calculator.stylingItem(
                node = fragmentNode,
                info = itemInfo,
                availableHeight = availableHeight,
                layoutWidth = availableWidth,
                forcedHeight = null,
                columns = columnSpan,
                layoutModifiers = layoutModifiers,
                namespace = namespace
            )
        } finally {
            calculator.log.popContext()
        }
    }
}
