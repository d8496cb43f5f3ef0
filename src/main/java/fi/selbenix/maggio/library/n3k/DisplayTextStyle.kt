/*
 * Builds a display-ready text style from a spec text style by resolving its color, numeric size,
 * font descriptor and font metrics, while the spacing and height expressions are carried along
 * unevaluated. The first make dispatches on the spec variant: an expression may evaluate to an
 * already built DisplayTextStyle, which is returned unchanged, or to a TextStyleValue, which goes
 * to the second make like a direct value. The second make pushes a log context on entry and pops
 * it in a finally block, so early returns and caught exceptions all leave the log context
 * balanced. A missing piece gives a logged warning and a null result instead of an exception.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.TextAlignment
import fi.selbenix.common.appconfig.n3k.TextStyle
import fi.selbenix.common.appconfig.n3k.TextStyleValue

/**
 * Only color and font (with size and metrics) are resolved here; extraHeight, letterSpacing,
 * lineHeightMultiplier and lineSpacing stay expressions to be evaluated by whoever lays out the
 * text.
 */
data class DisplayTextStyle(
    val source: TextStyleValue?,
    val alignment: TextAlignment,
    val font: MeasuredFontDescriptor,
    val extraHeight: ExpressionTreeNode?,
    val letterSpacing: ExpressionTreeNode?,
    val lineHeightMultiplier: ExpressionTreeNode?,
    val lineSpacing: ExpressionTreeNode?,
    val color: DisplayColorVariants,
) {
    companion object {
        fun make(
            specTextStyle: TextStyle,
            log: StylingLog,
            typefaceMetrics: TypefaceMetrics,
            context: EvaluationContext,
        ): DisplayTextStyle? = when (specTextStyle) {
            is TextStyle.Value -> make(specTextStyle.value, log, typefaceMetrics, context)
            is TextStyle.Expression -> {
                // The result is untyped; only the two style types below are accepted, and anything
                // else, including null, ends as a warning and a null style.
                val res = specTextStyle.expr.evaluate(context)
                when (res) {
                    is DisplayTextStyle -> res
                    is TextStyleValue -> make(res, log, typefaceMetrics, context)
                    else -> {
                        log.warn(
                            "Text style expression value was not a TextStyleValue",
                            t = null,
                            data = mapOf("value" to (res ?: "(null)")),
                        )
                        null
                    }
                }
            }
        }

        fun make(
            textStyleValue: TextStyleValue,
            log: StylingLog,
            typefaceMetrics: TypefaceMetrics,
            context: EvaluationContext,
        ): DisplayTextStyle? {
            // Paired with popContext in the finally block below; a return added between them still
            // pops, but a new exit outside the try would leave the context pushed.
            log.addContextKey("textStyleValue", textStyleValue)
            try {
                // a direct color value wins; otherwise fall back to a named reference in the namespace
                val color = textStyleValue.color.asValue?.let { DisplayColorVariants.specColors(it.variants) }
                    ?: textStyleValue.color.asRef?.let {
                        (
                            if (it.reference.isNotEmpty()) {
                                // An empty reference skips the lookup; a namespace value of any
                                // other type fails the safe cast, so color stays null and the
                                // style is rejected below.
                                context.namespace.value(it.reference)
                            } else {
                                null
                            }
                            ) as? DisplayColorVariants
                    }
                if (color == null) {
                    log.warn("Didn't find color in text style")
                    return null
                }

                // The size is null when the expression evaluates to null, and that rejects the
                // whole style.
                val size = textStyleValue.size.evaluate(context)?.forceAsDouble()
                if (size == null) {
                    log.warn("Didn't find valid size in text style")
                    return null
                }

                // The descriptor is built from the whole style value together with the size
                // resolved above.
                val fontDescriptor = context.fonts.fontDescriptor(textStyleValue, size)
                if (fontDescriptor == null) {
                    log.warn("Could not create font descriptor from text style")
                    return null
                }

                val metrics = typefaceMetrics.metricsForFontDescriptor(fontDescriptor)
                return DisplayTextStyle(
                    source = textStyleValue,
                    alignment = textStyleValue.alignment,
                    extraHeight = textStyleValue.extraHeight,
                    font = MeasuredFontDescriptor(fontDescriptor, metrics),
                    letterSpacing = textStyleValue.letterSpacing,
                    lineHeightMultiplier = textStyleValue.lineHeightMultiplier,
                    lineSpacing = textStyleValue.lineSpacing,
                    color = color,
                )
            } catch (e: Exception) {
                // Exceptions from any step, including expression evaluation and metric lookup,
                // become a warning and a null style.
                log.warn("Caught an exception trying to create a DisplayTextStyle", t = e)
                return null
            } finally {
                log.popContext()
            }
        }
    }
}
