package fi.selbenix.common.appconfig.n3k

/**
 * A SimpleDateFormat pattern used when its conditional holds.
 */
data class ConditionalDateFormat(
    val conditional: ExpressionTreeNode,
    val dateFormat: DateFormat,
) {
    /**
     * The pattern is not checked when it is read.
     */
    data class DateFormat(val pattern: String)
}
