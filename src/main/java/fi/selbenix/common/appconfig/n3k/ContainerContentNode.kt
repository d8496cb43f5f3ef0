/*
 * Read from a layout object's "container" key; children keep their order.
 */
package fi.selbenix.common.appconfig.n3k

data class ContainerContentNode(
    val content: List<LayoutNode>,
)
