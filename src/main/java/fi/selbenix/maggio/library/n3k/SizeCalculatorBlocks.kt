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
    self: SizeCalculator,
    info: ItemInfo,
    columns: Int,
    namespace: SplitNamespace,
    layoutWidth: Double,
    layoutModifiers: StylingLayoutModifiers,
): (EvaluationContext) -> DisplayItem.Styling? =
    ForEachItemLambda(this, self, info, columns, namespace, layoutWidth, layoutModifiers)

internal fun FragmentNode.fragmentItemBlock(
    self: SizeCalculator,
    info: ItemInfo,
    content: Double?,
    columns: Int,
    namespace: SplitNamespace,
    layoutWidth: Double,
    layoutModifiers: StylingLayoutModifiers,
): (EvaluationContext) -> DisplayItem.Styling? =
    FragmentItemLambda(this, self, info, content, layoutWidth, columns, layoutModifiers, namespace)

internal fun ImageNode.imageItemBlock(
    self: SizeCalculator,
    content: Double?,
    info: ItemInfo,
    layoutWidth: Double,
    layoutModifiers: StylingLayoutModifiers,
    namespace: SplitNamespace,
): (EvaluationContext) -> DisplayItem.Image? =
    ThrowingImageItemFunction(this, self, namespace, info, layoutWidth, content, layoutModifiers)

internal fun RectangleNode.rectangleItemBlock(
    self: SizeCalculator,
    layoutWidth: Double,
    namespace: SplitNamespace,
): (EvaluationContext) -> DisplayItem.Rectangle? =
    ThrowingRectangleItemFunction(this, self, layoutWidth, namespace)

internal fun StylingContentNode.stylingItemBlock(
    self: SizeCalculator,
    forcedHeight: Double?,
    layoutWidth: Double,
    columns: Int,
    info: ItemInfo,
    content: Double?,
    namespace: SplitNamespace,
    layoutModifiers: StylingLayoutModifiers,
): (EvaluationContext) -> DisplayItem.Styling? =
    StylingItemEvaluation(this, self, namespace, forcedHeight, layoutWidth, info, columns, layoutModifiers)

internal fun TextNode.textItemBlock(
    self: SizeCalculator,
    namespace: SplitNamespace,
    info: ItemInfo,
    layoutWidth: Double,
    content: Double?,
): (EvaluationContext) -> DisplayItem.Text? =
    TextItemEvaluation(this, self, namespace, info, content, layoutWidth)

internal fun rectangleItemModifier(layoutWidth: Double): (MutableMap<String, Any>) -> Unit =
    ThrowingRectangleNamespaceFunction(layoutWidth)

internal fun stylingItemModifier(layoutWidth: Double, content: Double?): (MutableMap<String, Any>) -> Unit =
    ThrowingStylingNamespaceFunction(content, layoutWidth)

internal fun textItemModifier(layoutWidth: Double, content: Double?): (MutableMap<String, Any>) -> Unit =
    TextItemNamespaceFiller(content, layoutWidth)
