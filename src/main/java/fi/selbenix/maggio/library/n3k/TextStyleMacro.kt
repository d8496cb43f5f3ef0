/*
 * Builds a display text style each time the macro runs. The call's arguments are evaluated and
 * bound by position to the template's parameter names in a namespace laid over the caller's
 * context. An optional base style supplies fallbacks. Each property comes from the template when
 * it sets one, otherwise from the base. The font is then looked up and measured before everything
 * is put into a DisplayTextStyle.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ColorVariants
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.FontStyle
import fi.selbenix.common.appconfig.n3k.TextAlignment
import fi.selbenix.common.appconfig.n3k.TextStyle
import fi.selbenix.common.appconfig.n3k.TextStyleTemplate
import fi.selbenix.common.appconfig.n3k.TextStyleValue

internal data class TextStyleMacro(
    val template: TextStyleTemplate,
    val templateParams: List<String>
) : Macro {
    /**
     * Alignment, size, family, weight, style and color are required and throw IncompleteValue when
     * neither the template nor the base provides them. The four spacing values may stay null.
     */
    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any {
        fun badType(node: ExpressionTreeNode, expected: Any, actual: String): Nothing {
            throw EvaluationError.BadExpressionType(node, expected.toString(), actual)
        }

        // Neither the template nor its base text style provides the property
        fun incomplete(property: String): Nothing {
            throw EvaluationError.IncompleteValue(TextStyleTemplate::class, property)
        }

        val argValues = args.map { arg -> arg.evaluate(context) }
        // zip pairs values by position and drops anything left over. With params [a, b] and three
        // args, the third value is evaluated but never bound. With one arg, b is simply absent
        // from the map.
        val argsMap = templateParams.zip(argValues).toMap()

        // Template expressions resolve parameters by name through this overlay before falling back
        // to the caller's namespace.
        val overrideContext = context.withOverlayNamespace(MapNamespace(argsMap))
        val eval = { expr: ExpressionTreeNode -> expr.evaluate(overrideContext) }

        //options include textAlignments
        val textAlignmentsScope = overrideContext.withOverlayNamespace(textAlignmentsNamespace.value)

        //read the base text style or create a new one from scratch
        val source: TextStyleValue? = (this.template.base?.let { base ->
            val result = eval(base) ?: throw EvaluationError.MissingValue(base)
            // Both accepted base shapes reduce to a TextStyleValue. Any other result is a type
            // error, and a null result is a MissingValue.
            when (result) {
                is EvaluationNamespaceTextStyleWrapper -> {
                    result.textStyle.source
                }
                is TextStyle.Value -> {
                    result.value
                }
                else -> {
                    badType(base, "TextStyle or wrapper", result::class.toString())
                }
            }
        })

        // Returns null only when the template leaves the property unset, which lets the caller
        // fall back to the base. A set expression that evaluates to null or to the wrong type
        // throws instead.
        fun <T> readTemplate(expr: ((TextStyleTemplate) -> ExpressionTreeNode?), cast: ((Any) -> T?), expected: String): T? {
            val node = expr(this.template) ?: return null
            val result = eval(node) ?: throw EvaluationError.MissingValue(node)
            return cast(result) ?: badType(node, expected, result::class.toString())
        }

        val alignment =  when (val alignmentNode = this.template.alignment) {
            null -> source?.alignment ?: incomplete("alignment")
            else -> {
                // Only alignment is evaluated in the scope that also sees left, right, center and
                // justified, so a template can write those bare words.
                val result = alignmentNode.evaluate(textAlignmentsScope) ?: throw EvaluationError.MissingValue(alignmentNode)
                result as? TextAlignment ?: badType(alignmentNode, "TextAlignment", result::class.toString())
            }
        }

        val size = when (val sizeNode = this.template.size) {
            null -> {
                // The base's size is itself an expression. It is evaluated here with the parameter
                // overlay and passed through forceAsDouble, just like a template-supplied size.
                val sourceSize = source?.size ?: incomplete("size")
                (eval(sourceSize) ?: throw EvaluationError.MissingValue(sourceSize)).forceAsDouble()
            }
            else -> (eval(sizeNode) ?: throw EvaluationError.MissingValue(sizeNode)).forceAsDouble()
        }

        val family = readTemplate({ template -> template.family }, { it as? String }, String::class.toString()) ?: source?.family ?: incomplete("family")
        val weight = readTemplate({ template -> template.weight }, { it as? Int }, Int::class.toString()) ?: source?.weight ?: incomplete("weight")
        val style = readTemplate({ template -> template.style }, { it as? FontStyle }, FontStyle::class.toString()) ?: source?.style ?: incomplete("style")

        // Size takes part in the lookup, but a failed match reports only family, style and weight.
        val fontDescriptor = context.fonts.fontDescriptor(family = family, fontStyle = style, weight = weight, size = size)
            ?: throw EvaluationError.FontNotFound(family, style, weight)
        val metrics = context.typefaceMetrics.metricsForFontDescriptor(fontDescriptor)
        val measuredFontDescriptor = MeasuredFontDescriptor(fontDescriptor = fontDescriptor, metrics = metrics)

        val color =  when (val colorNode = this.template.color) {
            null -> {
                // A base color is tried first as a literal value and then as a reference. The
                // reference is read from the caller's namespace, without the parameter overlay. If
                // it does not resolve to DisplayColorVariants, the color counts as missing.
                when (val value = source?.color?.asValue) {
                    null -> {
                        when (val ref = source?.color?.asRef) {
                            null -> null
                            else -> {
                                // Unfortunately there's no way for the TextStyle declares which
                                // namespace it needs to be evaluated with. But we know it has to be
                                // the `StyleColors` namespace, so it's safe to assume that it can
                                // just be evaluated with the `context`.
                                context.namespace.value(ref.reference) as? DisplayColorVariants
                            }
                        }
                    }
                    else -> {
                        DisplayColorVariants.specColors(value.variants)
                    }
                } ?: incomplete("color")
            }
            else -> {
                // An explicit color may evaluate to raw ColorVariants, which are wrapped with
                // specColors, or to a ready DisplayColorVariants.
                val result = eval(colorNode) ?: throw EvaluationError.MissingValue(colorNode)
                (result as? ColorVariants)?.let { DisplayColorVariants.specColors(it) }
                    ?: result as? DisplayColorVariants
                    ?: badType(colorNode, "ColorVariants or DisplayColorStyle", result::class.toString())
            }
        }

        // These optional values are copied as they are, without evaluation. A template value takes
        // precedence over the base's value.
        val extraHeight = this.template.extraHeight ?: source?.extraHeight
        val letterSpacing = this.template.letterSpacing ?: source?.letterSpacing
        val lineHeightMultiplier = this.template.lineHeightMultiplier ?: source?.lineHeightMultiplier
        val lineSpacing = this.template.lineSpacing ?: source?.lineSpacing

        // The base style is kept as source on the result alongside the resolved properties.
        return DisplayTextStyle(source = source, alignment = alignment, font = measuredFontDescriptor, extraHeight = extraHeight, letterSpacing = letterSpacing, lineHeightMultiplier = lineHeightMultiplier, lineSpacing = lineSpacing, color = color)
    }
}
