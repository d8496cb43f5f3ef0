/*
 * Reads a FlowAlignment from a JSON object whose "c" key marks CENTER; the key's value is not
 * read, so {"c":true} and {"c":0} give the same result. A null context, a non-object element or an
 * object without "c" each raise JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public final class FlowAlignmentDeserializer implements JsonDeserializer<FlowAlignment> {

    // region JsonDeserializer<FlowAlignment>
    @Override
    public FlowAlignment deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (context == null) {
            throw new JsonParseException("Context required");
        }

        if (!(json instanceof JsonObject)) {
            throw new JsonParseException("Expected a JSON object for FlowAlignment, got " + json);
        }

        JsonObject flowAlignment = ((JsonObject)json);

        if (flowAlignment.get("c") != null) {
            return FlowAlignment.CENTER;
        } else {
            throw new JsonParseException("Unrecognized FlowAlignment value " + json);
        }
    }
    // endregion
}
