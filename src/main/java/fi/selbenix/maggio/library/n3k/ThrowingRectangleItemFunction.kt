/*
 * Turns a rectangle layout node into a DisplayItem.Rectangle, or null when includeIf excludes it.
 * A gradient background takes precedence over a color. Width falls back to availableWidth, but
 * height must come from an expression. A rectangle with an id is stored in the namespace under
 * that id.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.RectangleNode

internal class ThrowingRectangleItemFunction(
    private val node: RectangleNode,
    private val calculator: SizeCalculator,
    private val availableWidth: Double,
    private val namespace: SplitNamespace,
) : (EvaluationContext) -> DisplayItem.Rectangle? {
    override fun invoke(evaluationContext: EvaluationContext): DisplayItem.Rectangle? {
        fun evaluate(expression: ExpressionTreeNode): Any? {
            return fi.selbenix.maggio.library.n3k.evaluate(expression, evaluationContext)
        }

        fun forceAsRoundedDouble(source: SizeCalculator, value: Any): Double {
            return source.rounder(value.forceAsDouble())
        }

        if (!node.includeIf.evaluateIncludeIf(calculator.log, evaluationContext)) return null

        // The labeled returns give null when there is no color expression or it evaluates to null,
        // so calculator.color only receives non-null values.
        val backgroundColor = run backgroundColor@{
            calculator.color(evaluate(node.backgroundColor ?: return@backgroundColor null) ?: return@backgroundColor null)
        }

        val gradient = node.gradient?.let { calculator.displayGradient(it, namespace = namespace) }

        // When a gradient exists, the evaluated backgroundColor is left unused. Without either
        // one, the background is a clear Color.
        val background: DisplayItem.Rectangle.Background =
            gradient
                ?.let { DisplayItem.Rectangle.Background.Gradient(gradient = it) }
                ?: DisplayItem.Rectangle.Background.Color(color = backgroundColor ?: DisplayColorVariants.clear)

        // requireEvaluate runs only when the node has a width expression. A null result from it
        // still falls back to availableWidth.
        val width =
            node.width
                ?.let { calculator.requireEvaluate(it, node, "width", namespace) }
                ?.let { forceAsRoundedDouble(calculator, it) }
                ?: availableWidth
        // Height has no fallback: it always goes through requireEvaluate and rounding.
        val height =
            forceAsRoundedDouble(calculator,
                                 calculator.requireEvaluate(node.height,
                                                            node,
                                                            "height",
                                                            namespace))

        val rectangle =
            DisplayItem.Rectangle(background = background,
                                  id = node.id,
                                  midY = node.midY,
                                  positionSwitch = node.positionSwitch,
                                  size = Size(width = width, height = height),
                                  tapTarget = node.tapTarget?.let { evaluate(it) },
                                  x = node.x,
                                  y = node.y)

        rectangle.id?.let { namespace[it] = rectangle }

        return rectangle
    }
}
