/*
 * Turns named lists of conditional date formats into locale-bound SimpleDateFormat instances, then
 * picks one of them for each date at format time. Both maps share keys, and each formatter list
 * lines up by index with its spec list. formatDate looks up a conditional list, overlays the date
 * onto the evaluation namespace, and takes the index of the first condition that holds. It then
 * formats with the formatter at that same index. Each failure along the way surfaces as a
 * FormatError carrying a context map.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ConditionalDateFormat
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.util.LocaleContextHolder
import java.text.SimpleDateFormat
import java.util.Date

class DateFormatters(
    val specDateFormats: Map<String, List<ConditionalDateFormat>>,
    val dateFormatters: Map<String, List<SimpleDateFormat>>,
) {
    companion object {
        fun makeFromLayoutSpec(layoutSpec: LayoutSpecification): DateFormatters {
            return makeFromSpec(layoutSpec.dateFormats)
        }

		fun makeFromSpec(specDateFormats: Map<String, List<ConditionalDateFormat>>): DateFormatters {
			return DateFormatters(
                specDateFormats = specDateFormats,
				dateFormatters = buildMap {
					for (entry in specDateFormats) {
						// The locale is read once here, so each formatter keeps the locale that
						// was current when it was built.
						put(entry.key, entry.value.map { SimpleDateFormat(it.dateFormat.pattern, LocaleContextHolder.INSTANCE.localeContext.locale) })
					}
				}
			)
        }
    }

    class FormatError(override val message: String, override val cause: Throwable?, val context: Map<String, Any>) : Exception(message, cause)

    fun formatDate(date: Date, isDateOnlyDate: Boolean, formatReference: String, context: EvaluationContext): String {
        val format = context.namespace.get(formatReference)
            ?: throw FormatError("No date format found", null, mapOf("formatReference" to formatReference))
        val formatList = format as? List<*>
            ?: throw FormatError("Value wasn't a list", null, mapOf("formatReference" to formatReference, "format" to format))
        /**
         * Only the first element is type-checked before the unchecked cast below.
         */
        if (formatList.first() != null && (formatList.first() !is ConditionalDateFormat)) {
            throw FormatError("Value wasn't a list of ConditionalDateFormats", null, mapOf("formatReference" to formatReference, "format" to format))
		}
        @Suppress("unchecked_cast")
		return formatDate(date, isDateOnlyDate, formatReference, formatList as List<ConditionalDateFormat>, context)
    }

    fun formatDate(date: Date, isDateOnlyDate: Boolean, formatReference: String, conditionalFormats: List<ConditionalDateFormat>, context: EvaluationContext): String {
        // Lets the conditionals refer to date and isDateOnlyDate by name.
        val context = context.withOverlayNamespace(
            MapNamespace(
                mapOf(
                    "date" to date,
                    "isDateOnlyDate" to isDateOnlyDate,
                ),
            ),
        )

        val formatIndex: Int
        try {
            // Conditions are evaluated in order, and evaluation stops at the first true one; for
            // results false, true, true the index is 1.
            formatIndex = conditionalFormats.map { it.conditional }.indexOfFirst { evaluateConditional(it, context) }
        } catch (error: Throwable) {
            throw FormatError("Date format evaluation error", error, mapOf())
        }
        if (formatIndex < 0) {
            throw FormatError("No matching formatter found for date", null, mapOf("formatReference" to formatReference, "date" to date))
        }

        // Formatters are looked up by the reference, not by the passed list, so the two lists must
        // match in order.
        val dateFormatters = dateFormatters[formatReference]
            ?: throw FormatError("No date formatter found", null, mapOf("formatReference" to formatReference))

        if (formatIndex >= dateFormatters.size) {
            throw FormatError("No date formatter found", null, mapOf("formatReference" to formatReference, "index" to formatIndex))
		}

        return dateFormatters[formatIndex].format(date)
    }
}
