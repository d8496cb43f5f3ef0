/*
 * Macro that evaluates a date expression and a format-string expression, then formats the date
 * through the context's date formatters. The arguments are evaluated in order, so a failure in the
 * first keeps the second from being evaluated. Argument problems raise this macro's own Error
 * subclasses, while any failure during formatting is logged and turns into a null result.
 */
package fi.selbenix.maggio.library.n3k.macros

import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.maggio.library.n3k.EvaluationContext
import fi.selbenix.maggio.library.n3k.Macro
import fi.selbenix.maggio.library.n3k.evaluate
import java.util.Date

internal object DateFormat : Macro {
    sealed class Error : Exception() {
        class BadNumberOfArguments(
            val count: Int
        ) : Error()
        
        class MissingArgumentValue(
            val index: Int
        ) : Error()
        
        /**
         * expected and actual are plain constructor parameters and are not kept as properties.
         */
        class BadArgumentType(
            val index: Int,
            expected: String,
            actual: String
        ) : Error()
    }
    
    override fun run(args: List<ExpressionTreeNode>, context: EvaluationContext): Any? {
        if (args.size != 2) {
            throw Error.BadNumberOfArguments(args.size)
        }
        
        // Null is rejected as missing before the type check, so BadArgumentType always has a
        // non-null value to name.
        val dateValue = evaluate(args[0], context) ?: throw Error.MissingArgumentValue(0)
        val date = dateValue as? Date
            ?: throw Error.BadArgumentType(0, Date::class.simpleName ?: "(unnamed type)", dateValue::class.simpleName ?: "(unnamed type)")
        
        val formatValue = evaluate(args[1], context) ?: throw Error.MissingArgumentValue(1)
        val format = formatValue as? String
            ?: throw Error.BadArgumentType(1, String::class.simpleName ?: "(unnamed type)", formatValue::class.simpleName ?: "(unnamed type)")
        
        return try {
            context.dateFormatters.formatDate(date, false, format, context)
        } catch (e: Throwable) {
            Log.warn("Error formatting date: $e")
            null
        }
    }
}
