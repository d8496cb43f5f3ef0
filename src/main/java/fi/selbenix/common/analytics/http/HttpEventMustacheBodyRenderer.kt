package fi.selbenix.common.analytics.http

import com.samskivert.mustache.Mustache
import com.samskivert.mustache.Template
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import java.io.Writer

object HttpEventMustacheBodyRenderer {

    /**
     * Takes a [template] Mustache Template and [context] Map<String, Any> and
     * replaces all the Mustache tags in the template with the corresponding values from the context.
     *
     * e.g. {{timestamp}} -> context["timestamp"] = 12345
     *
     * @param template The Mustache Template
     * @param context The context to use for rendering the template
     * @param jsonify Whether context values are wrapped for JSON output
     */
    fun renderTemplate(
        template: String?,
        context: Map<String, Any>?,
        jsonify: Boolean = false
    ): String? {
        // A null template or context returns null without rendering or logging anything.
        if (context == null || template == null) return null

        // Works on a copy so the caller's map is left unchanged; a context key named sha256,
        // firstNonNull or jsonArray is overwritten by the helper.
        val customContext = context.toMutableMap()
        try {
            customContext["sha256"] = Mustache.Lambda { frag: Template.Fragment, out: Writer? ->
                if (out != null) {
                    out.write(Helpers.sha256Hash(frag.execute()))
                }
            }
            customContext["firstNonNull"] = Mustache.Lambda { frag: Template.Fragment, out: Writer? ->
                if (out != null) {
                    // The rendered section is split on "||" and the first part that is not the
                    // literal "null" is written, e.g. "null||abc" gives "abc"; if every part is
                    // "null", "null" is written.
                    val values = frag.execute().split("||")
                    values.firstOrNull { it != "null" }?.let {
                        out.write(it)
                    } ?: out.write("null")
                }
            }
            customContext["jsonArray"] = Mustache.Lambda { frag: Template.Fragment, out: Writer? ->
                if (out != null) {
                    val value = frag.execute()
                    // An empty or "null" rendering becomes an empty array.
                    if (value == "null" || value == "") {
                        out.write("[]")
                    } else {
                        out.write(value)
                    }
                }
            }

            // Wrap the context for JSON output only when jsonify is set
            val context = if (jsonify) {
                JsonificatorContext(customContext)
            } else {
                customContext
            }

            // Values are written without HTML escaping, and missing keys render as "null" in JSON
            // mode or as "" otherwise.
            val compiler = Mustache.compiler().escapeHTML(false).defaultValue(if (jsonify) "null" else "")
            return compiler.compile(template).execute(context)
        } catch (e: Exception) {
            Log.error(e)
            return null
        }
    }
}
