package fi.selbenix.common.appconfig.n3k

/**
 * A macro of the specification: its body is evaluated with the parameters bound to the arguments.
 */
data class Template(
    val parameters: List<String>,
    val body: TemplateBody,
)
