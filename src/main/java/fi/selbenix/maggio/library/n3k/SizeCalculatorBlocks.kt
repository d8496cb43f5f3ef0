/*
 * Each builder captures its node and arguments in a function object, which later takes an
 * EvaluationContext and gives the node's display item or null. The three modifier builders give
 * functions that fill a mutable name map, the type that SplitNamespace.modifySelf hands to its
 * modifier. Arguments are passed to the constructors by position, often in a different order from
 * the builder's own parameters.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ForEachNode
import fi.selbenix.common.appconfig.n3k.FragmentNode
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.appconfig.n3k.RectangleNode
import fi.selbenix.common.appconfig.n3k.StylingContentNode
import fi.selbenix.common.appconfig.n3k.TextNode

// The evaluations that SizeCalculator runs for each kind of node, and the names each kind sets in
// "self" before its expressions run.

internal fun ForEachNode.forEachItemBlock(
    calculator: SizeCalculator,
    info: ItemInfo,
    columns: Int,
    namespace: SplitNamespace,
    layoutWidth: Double,
    layoutModifiers: StylingLayoutModifiers,
): (EvaluationContext) -> DisplayItem.Styling? =
    ForEachItemLambda(this, calculator, info, columns, namespace, layoutWidth, layoutModifiers)

/**
 * Note the reordering: layoutWidth goes before columns and namespace goes last, so the
 * constructor's parameter order must be kept in step when either changes.
 */
internal fun FragmentNode.fragmentItemBlock(
    calculator: SizeCalculator,
    info: ItemInfo,
    availableHeight: Double?,
    columns: Int,
    namespace: SplitNamespace,
    layoutWidth: Double,
    layoutModifiers: StylingLayoutModifiers,
): (EvaluationContext) -> DisplayItem.Styling? =
    FragmentItemLambda(this, calculator, info, availableHeight, layoutWidth, columns, layoutModifiers, namespace)

/**
 * The namespace moves to third place and availableHeight to sixth, between layoutWidth and
 * layoutModifiers.
 */
internal fun ImageNode.imageItemBlock(
    calculator: SizeCalculator,
    availableHeight: Double?,
    info: ItemInfo,
    layoutWidth: Double,
    layoutModifiers: StylingLayoutModifiers,
    namespace: SplitNamespace,
): (EvaluationContext) -> DisplayItem.Image? =
    ThrowingImageItemFunction(this, calculator, namespace, info, layoutWidth, availableHeight, layoutModifiers)

/**
 * Rectangles take no item info, columns or modifiers, only the width and namespace.
 */
internal fun RectangleNode.rectangleItemBlock(
    calculator: SizeCalculator,
    layoutWidth: Double,
    namespace: SplitNamespace,
): (EvaluationContext) -> DisplayItem.Rectangle? =
    ThrowingRectangleItemFunction(this, calculator, layoutWidth, namespace)

/**
 * The namespace moves to third place, right after the calculator.
 */
internal fun StylingContentNode.stylingItemBlock(
    calculator: SizeCalculator,
    forcedHeight: Double?,
    layoutWidth: Double,
    columns: Int,
    info: ItemInfo,
    availableHeight: Double?,
    namespace: SplitNamespace,
    layoutModifiers: StylingLayoutModifiers,
): (EvaluationContext) -> DisplayItem.Styling? =
    StylingItemEvaluation(this, calculator, namespace, forcedHeight, layoutWidth, info, columns, layoutModifiers)

/**
 * availableHeight goes before layoutWidth in the constructor, the reverse of the parameters here.
 */
internal fun TextNode.textItemBlock(
    calculator: SizeCalculator,
    namespace: SplitNamespace,
    info: ItemInfo,
    layoutWidth: Double,
    availableHeight: Double?,
): (EvaluationContext) -> DisplayItem.Text? =
    TextItemEvaluation(this, calculator, namespace, info, availableHeight, layoutWidth)

internal fun rectangleItemModifier(layoutWidth: Double): (MutableMap<String, Any>) -> Unit =
    ThrowingRectangleNamespaceFunction(layoutWidth)

/**
 * availableHeight goes first, ahead of layoutWidth.
 */
internal fun stylingItemModifier(layoutWidth: Double, availableHeight: Double?): (MutableMap<String, Any>) -> Unit =
    ThrowingStylingNamespaceFunction(availableHeight, layoutWidth)

/**
 * As for styling items, availableHeight goes ahead of layoutWidth.
 */
internal fun textItemModifier(layoutWidth: Double, availableHeight: Double?): (MutableMap<String, Any>) -> Unit =
    TextItemNamespaceFiller(availableHeight, layoutWidth)
