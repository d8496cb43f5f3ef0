/*
 * Turns named templates into macros and lazily builds a namespace mapping alignment words to
 * TextAlignment values. makeMacrosDict converts each template with makeMacro, which chooses the
 * macro type from the template body's kind.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.Template
import fi.selbenix.common.appconfig.n3k.TemplateBody
import fi.selbenix.common.appconfig.n3k.TextAlignment

internal val textAlignmentsNamespace: Lazy<MapNamespace> = lazy {
    MapNamespace(map = mapOf(
        "left" to TextAlignment.LEFT,
        "right" to TextAlignment.RIGHT,
        "center" to TextAlignment.CENTER,
        "justified" to TextAlignment.JUSTIFIED
    ))
}

private fun makeMacro(template: Template): Macro {
    return when (val body = template.body) {
        is TemplateBody.Expression -> ExpressionMacro(body = body.expr, params = template.parameters)
        is TemplateBody.TextStyle -> TextStyleMacro(template = body.textStyleTemplate, templateParams = template.parameters)
    }
}

internal fun makeMacrosDict(dicts: List<Map<String, Template>>): Map<String, Any> {
    val result: MutableMap<String, Any> = mutableMapOf()
    // Keys are merged in list order, so a later map overwrites an earlier entry with the same
    // name.
    dicts.forEach { dict: Map<String, Template> ->
        dict.forEach { (key: String, template: Template) ->
            result[key] = makeMacro(template)
        }
    }
    return result
}
