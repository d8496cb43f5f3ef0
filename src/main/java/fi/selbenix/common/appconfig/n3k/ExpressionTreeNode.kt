package fi.selbenix.common.appconfig.n3k

/**
 * An expression of the layout specification. In JSON a number, string, boolean or null is a
 * literal, an array a list, {"ref": "a.b"} a name path, {"op": "+", "lhs": .., "rhs": ..} an
 * operation and {"call": "name", "args": [..]} a call of a function or macro.
 */
sealed class ExpressionTreeNode {
    /**
     * Holds a Boolean, String, Int, Double or null, as the deserializer reads it.
     */
    data class Literal(val value: Any?) : ExpressionTreeNode()

    data class ListLiteral(val elements: List<ExpressionTreeNode>) : ExpressionTreeNode()

    data class Name(val path: List<String>) : ExpressionTreeNode() {
        /**
         * Gives the dotted JSON form back, e.g. ["a", "b"] becomes "a.b".
         */
        override fun toString(): String = path.joinToString(".")
    }

    data class Operation(
        val operator: ExpressionOperator,
        val lhs: ExpressionTreeNode,
        val rhs: ExpressionTreeNode,
    ) : ExpressionTreeNode()

    /**
     * function is a Name, so a dotted call name is split like a ref.
     */
    data class Call(
        val function: Name,
        val args: List<ExpressionTreeNode>,
    ) : ExpressionTreeNode()
}
