/*
 * Reads any JSON value into an ExpressionTreeNode by recursing through arrays and the operands and
 * arguments of objects. An object's kind is chosen by its first present key, in the order "ref",
 * "op", "call". The operator itself is handed to the Gson context, so it needs the
 * ExpressionOperator adapter registered.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.lang.reflect.Type

class ExpressionTreeNodeDeserializer : JsonDeserializer<ExpressionTreeNode> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ExpressionTreeNode {
        if (context == null) {
            throw JsonParseException("Context required")
        }
        // A missing key, such as an absent "lhs", also ends up here and becomes a null literal.
        if (json == null || json.isJsonNull) {
            return ExpressionTreeNode.Literal(null)
        }
        if (json.isJsonArray) {
            return ExpressionTreeNode.ListLiteral(json.asJsonArray.map { deserialize(it, typeOfT, context) })
        }
        if (json.isJsonPrimitive) {
            val primitive = json.asJsonPrimitive
            // For example, 400.0 becomes Int 400, while 2.5 and 3e9 stay Double.
            return ExpressionTreeNode.Literal(
                when {
                    primitive.isBoolean -> primitive.asBoolean
                    primitive.isString -> primitive.asString
                    // Whole numbers stay Int so that they can be used where an Int is expected,
                    // e.g. a font weight.
                    else -> primitive.asDouble.let { if (it % 1.0 == 0.0 && it in -1e9..1e9) it.toInt() else it }
                }
            )
        }
        // Only objects reach this line, because null, arrays and primitives have already returned.
        val obj = json as JsonObject
        obj.get("ref")?.let {
            return ExpressionTreeNode.Name(it.asString.split("."))
        }
        obj.get("op")?.let {
            return ExpressionTreeNode.Operation(
                context.deserialize(it, ExpressionOperator::class.java),
                deserialize(obj.get("lhs"), typeOfT, context),
                deserialize(obj.get("rhs"), typeOfT, context),
            )
        }
        obj.get("call")?.let { function ->
            val args = obj.get("args")?.asJsonArray?.map { deserialize(it, typeOfT, context) } ?: emptyList()
            // Function names are split on dots, just like "ref" paths, e.g. "date.format" becomes
            // ["date", "format"].
            return ExpressionTreeNode.Call(ExpressionTreeNode.Name(function.asString.split(".")), args)
        }
        throw JsonParseException("Unrecognized expression $json")
    }
}
