/*
 * Builds a measured DisplayItem.Text from one text node, or returns null whenever inclusion, style
 * or content cannot be resolved, logging a warning in the last two cases. The text style is
 * resolved first. The content is then taken from the first present of source, join or concatenate,
 * where concatenate goes through calculator.textItem for each child. Width, spacing and letter
 * spacing are derived from expressions and the style, the content is laid out with an Android
 * StaticLayout, and its pixel size is scaled to give the item's size. An item with an id is
 * written into the namespace so later expressions can see it.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Paint
import android.os.Build
import android.text.Layout
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.TextNode
import fi.selbenix.common.appconfig.n3k.TextStyle

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min

/**
 * The constructor values describe the space offered by the parent. availableHeight is only passed
 * on to concatenated children, while availableWidth is the last fallback for the layout width.
 */
internal class TextItemEvaluation(
    private val node: TextNode,
    private val calculator: SizeCalculator,
    private val namespace: SplitNamespace,
    private val itemInfo: ItemInfo,
    private val availableHeight: Double?,
    private val availableWidth: Double,
) : ((EvaluationContext) -> DisplayItem.Text?) {
    override fun invoke(evaluationContext: EvaluationContext): DisplayItem.Text? {

        if (!evaluateIncludeIf(node.includeIf, calculator.log, evaluationContext)) {
            return null
        }

        // A null style value is logged together with its expression and ends evaluation with null.
        val textStyleResolvedValue = evaluationContext.evaluateWith(node.textStyle) ?: run {
            calculator.log.warn("No text style found", null, mapOf("expression" to node.textStyle))
            return null
        }

        // Style values are tried in order: a namespace wrapper's ready style, then a config
        // TextStyle converted through DisplayTextStyle.make, then a DisplayTextStyle used as is.
        // If make yields null, the next check runs. Anything else is logged and returns null from
        // invoke itself.
        val inputTextStyle: DisplayTextStyle = run {
            (textStyleResolvedValue as? EvaluationNamespaceTextStyleWrapper)?.textStyle?.let {
                return@run it
            }

            (textStyleResolvedValue as? TextStyle)?.let {
                DisplayTextStyle.make(it, calculator.log, calculator.typefaceMetrics, evaluationContext)
            }?.let {
                return@run it
            }

            (textStyleResolvedValue as? DisplayTextStyle)?.let {
                return@run it
            }

            calculator.log.warn("Text style expression resulted in unrecognized type", null, mapOf("expression" to node.textStyle, "value" to textStyleResolvedValue))
            return null
        }

        // The insets are rounded with the calculator's rounder, and a null result from either step
        // gives zero padding.
        val padding = node.padding?.let {
            calculator.edgeInsets(it, namespace)?.rounded(calculator.rounder)
        } ?: EdgeInsets.zero

        // Only the first present of source, join and concatenate is used. A null from source or
        // join is logged as a missing text value, while a node with none of the three is logged
        // and returns null directly.
        val maybeContentValue = when {
            node.source != null -> {
                calculator.spannableString(
                    node,
                    evaluationContext,
                    namespace,
                    null,
                )
            }

            node.join != null -> {
                calculator.joinedText(
                    node.join!!,
                    inputTextStyle,
                    namespace,
                )
            }

            node.concatenate != null -> {
                // Children that evaluate to null are skipped, and appending each child's spannable
                // string keeps its spans in the combined text.
                val childSpannableStringBuilder = SpannableStringBuilder("")
                node.concatenate!!.forEach { childNode ->
                    calculator.textItem(
                        childNode,
                        itemInfo,
                        availableHeight,
                        availableWidth,
                        namespace,
                    )?.let { textItem ->
                        childSpannableStringBuilder.append(textItem.spannableString)
                    }
                }
                SpannableString(childSpannableStringBuilder)
            }

            else -> {
                calculator.log.warn("No usable source, join or concatenate found on text node")
                return null
            }
        } ?: run {
            calculator.log.warn("No text value found", null, mapOf("content" to node.content))
            return null
        }

        // The background color stays null when the expression is absent or yields null, and
        // becomes clear in the item.
        val backgroundColor = node.backgroundColor
            ?.let { evaluationContext.evaluateWith(it) }
            ?.let { calculator.color(it) }

        val maxWidth = node.maxWidth?.let {
            calculator.requireEvaluate(it, node, "maxWidth", namespace).forceAsRounded(calculator)
        }

        // An explicit width counts as an outer width, so padding is subtracted: width 200 with a
        // padding width of 24 leaves 176 for the text.
        val nodeWidth = node.width?.let {
            evaluationContext.evaluateWith(it)?.forceAsRounded(calculator)?.minus(padding.width)
        }

        // Line spacing is rounded in its own units and then converted to pixels, because
        // StaticLayout takes pixel values. When it is absent, no extra spacing is added.
        val lineSpacing = inputTextStyle.lineSpacing?.let {
            evaluationContext.evaluateWith(it)?.forceAsRounded(calculator)?.let {
                calculator.scaler.dpToPixels(it)
            }
        } ?: 0.0

        val lineHeightMultiplier = inputTextStyle.lineHeightMultiplier?.let {
            evaluationContext.evaluateWith(it)?.forceAsDouble()
        } ?: 1.0

        // This local shadows the constructor value, which is reached through this. The precedence
        // is node width, then maxWidth, then the parent width. In the last case floor and ceil
        // keep the result whole, so 320.6 with padding 16.2 gives 320 minus 17, which is 303.
        val availableWidth = nodeWidth ?: maxWidth ?: (floor(this.availableWidth) - ceil(padding.width))

        // Letter spacing is converted to pixels and divided by the font size, because
        // TextPaint.letterSpacing is measured in ems. For example, 2 pixels on a size 16 font give
        // 0.125.
        val textLetterSpacing = inputTextStyle.letterSpacing?.let {
            evaluationContext.evaluateWith(it)?.forceAsDouble()?.let {
                calculator.scaler.dpToPixels(it) / inputTextStyle.font.fontDescriptor.size.toDouble()
            }
        } ?: 0.0

        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {

            letterSpacing = textLetterSpacing.toFloat()
        }

        // The layout width is the chosen width converted to pixels and truncated to an Int. Wider
        // text wraps onto further lines, with no line limit.
        val staticLayout = StaticLayout.Builder.obtain(
            maybeContentValue,
            0,
            maybeContentValue.length,
            paint,
            calculator.scaler.dpToPixels(availableWidth).toInt(),
        ).apply {
            setLineSpacing(lineSpacing.toFloat(), lineHeightMultiplier.toFloat())
            setIncludePad(true)
            setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
            setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)

            // Choose a hyphenation mode:
            setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL)

            setMaxLines(Int.MAX_VALUE)

            setJustificationMode(Layout.JUSTIFICATION_MODE_NONE)

            // setUseLineSpacingFromFallbacks exists only from API 28, so older devices skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                setUseLineSpacingFromFallbacks(true)
            }
        }.build()

        // An explicit height is used as given. Otherwise the laid-out pixel height is scaled,
        // rounded and increased by the style's extraHeight, which defaults to zero.
        val height = node.height?.let { evaluationContext.evaluateWith(it) }?.forceAsRounded(calculator)
            ?: (
                (inputTextStyle.extraHeight?.let { evaluationContext.evaluateWith(it) }?.forceAsDouble() ?: 0.0) +
                    calculator.rounder(calculator.scaler.scalePixels(staticLayout.height.toDouble()))
                )

        // Without an explicit width, the item takes the desired single-line width plus one pixel,
        // scaled, but never more than the layout's width. A short label therefore shrinks to its
        // text, while long text is capped at the wrapping width.
        val width = (
            nodeWidth ?: calculator.scaler.scalePixels((Layout.getDesiredWidth(maybeContentValue, paint) + 1).toDouble())
            ).let { calculator.rounder(min(it, calculator.scaler.scalePixels(staticLayout.width.toDouble()))) }

        // Both baselines come from the font metrics: the first is the negated ascent, and the last
        // is the final height minus the descent.
        return DisplayItem.Text(
            backgroundColor = backgroundColor ?: DisplayColorVariants.clear,
            id = node.id,
            firstBaseline = node.firstBaseline,
            fontDescriptor = inputTextStyle.font.fontDescriptor,
            foregroundColor = inputTextStyle.color,
            letterSpacing = textLetterSpacing,
            lineHeightMultiplier = lineHeightMultiplier,
            lineSpacing = lineSpacing,
            midY = node.midY,
            padding = padding,
            positionSwitch = node.positionSwitch,
            size = Size(width, height),
            tapTarget = node.tapTarget?.let { evaluationContext.evaluateWith(it) },
            spannableString = maybeContentValue,
            textFirstBaseline = -inputTextStyle.font.metrics.ascent.toDouble(),
            textLastBaseline = height - inputTextStyle.font.metrics.descent.toDouble(),
            x = node.x,
            y = node.y,
        ).apply {
            // Storing the item under its id lets expressions evaluated later through this
            // namespace refer to it.
            id?.let {
                namespace[it] = this
            }
        }
    }

    /**
     * Swaps the argument order of evaluate so calls read as context evaluateWith expression.
     */
    private infix fun EvaluationContext.evaluateWith(expression: ExpressionTreeNode): Any? = evaluate(expression, this)

    /**
     * Same conversion as in the styling evaluation: forceAsDouble followed by the calculator's
     * rounder.
     */
    private fun Any.forceAsRounded(calculator: SizeCalculator): Double = calculator.rounder(forceAsDouble())
}
