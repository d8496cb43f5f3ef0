/*
 * A named layout that a FragmentNode's source selects by name.
 */
package fi.selbenix.common.appconfig.n3k

data class FragmentLayout(
    val name: String,
    val content: StylingContentNode,
)
