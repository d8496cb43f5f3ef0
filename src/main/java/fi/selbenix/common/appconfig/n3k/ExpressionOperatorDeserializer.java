/*
 * Converts a JSON primitive holding an operator symbol into an ExpressionOperator through an
 * exact, case-sensitive string switch. Null and non-primitive elements, including objects, arrays
 * and JSON null, are rejected before the switch. Any string without a case falls through to the
 * final throw.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public final class ExpressionOperatorDeserializer implements JsonDeserializer<ExpressionOperator> {
    @Override
    public ExpressionOperator deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json == null) {
            throw new JsonParseException("Can't parse null");
        }

        if (!json.isJsonPrimitive()) {
            throw new JsonParseException("Operator must be a primitive");
        }

        // Numbers and booleans are primitives too and are read as text, so 1 becomes "1", which
        // matches no case and throws.
        String operatorString = json.getAsJsonPrimitive().getAsString();

        if (operatorString != null) {
            // Symbols must match exactly: " +" with a space or "===" fall through to the exception
            // below.
            switch (operatorString) {
                case "+":
                    return ExpressionOperator.ADDITION;
                case "-":
                    return ExpressionOperator.SUBTRACTION;
                case "*":
                    return ExpressionOperator.MULTIPLICATION;
                case "/":
                    return ExpressionOperator.DIVISION;
                case "<":
                    return ExpressionOperator.LT;
                case "<=":
                    return ExpressionOperator.LTE;
                case ">":
                    return ExpressionOperator.GT;
                case ">=":
                    return ExpressionOperator.GTE;
                case "==":
                    return ExpressionOperator.EQUALS;
                case "!=":
                    return ExpressionOperator.NOT_EQUALS;
                case "??":
                    return ExpressionOperator.NIL_COALESCE;
                case "||":
                    return ExpressionOperator.OR;
                case "&&":
                    return ExpressionOperator.AND;
            }
        }

        throw new JsonParseException("Unrecognized operator string '" + operatorString + "'");
    }
}
