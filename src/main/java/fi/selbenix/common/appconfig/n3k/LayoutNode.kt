package fi.selbenix.common.appconfig.n3k

/**
 * A node of a layout, read from an object whose one key names its kind: "styling", "container",
 * "rectangle", "text", "forEach", "fragment", "image" or "spacer".
 */
sealed class LayoutNode {
    data class StylingContent(val node: StylingContentNode) : LayoutNode()
    data class ContainerContent(val node: ContainerContentNode) : LayoutNode()
    data class Rectangle(val node: RectangleNode) : LayoutNode()
    data class Text(val node: TextNode) : LayoutNode()
    data class ForEach(val node: ForEachNode) : LayoutNode()
    data class Fragment(val node: FragmentNode) : LayoutNode()
    data class Image(val node: ImageNode) : LayoutNode()
    /**
     * A singleton, since a spacer carries no fields.
     */
    object Spacer : LayoutNode()
}
