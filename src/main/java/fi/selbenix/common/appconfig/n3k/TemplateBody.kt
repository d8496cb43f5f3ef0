/*
 * The body of a template: a text style template or an expression.
 */
package fi.selbenix.common.appconfig.n3k

sealed class TemplateBody {
    data class TextStyle(val textStyleTemplate: TextStyleTemplate) : TemplateBody()

    data class Expression(val expr: ExpressionTreeNode) : TemplateBody()
}
