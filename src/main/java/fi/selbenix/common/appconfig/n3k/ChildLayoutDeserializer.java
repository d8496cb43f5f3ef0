/*
 * Turns a JSON object into a ChildLayout by checking which key it contains: "lv" yields
 * LINEAR_VERTICAL and "fh" yields FLOW_HORIZONTAL. Only the presence of the key matters; its value
 * is never read.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public final class ChildLayoutDeserializer implements JsonDeserializer<ChildLayout> {

    // region JsonDeserializer<ChildLayout>
    @Override
    public ChildLayout deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // A null context is rejected even though the method does not otherwise use it.
        if (context == null) {
            throw new JsonParseException("Context required");
        }

        if (!(json instanceof JsonObject)) {
            throw new JsonParseException("Expected a JSON object for ChildLayout, got " + json);
        }

        JsonObject childLayout = ((JsonObject)json);

        // "lv" is checked first, so {"lv":1,"fh":1} gives LINEAR_VERTICAL; an object with neither
        // key, such as {}, throws.
        if (childLayout.get("lv") != null) {
            return ChildLayout.LINEAR_VERTICAL;
        } else if (childLayout.get("fh") != null) {
            return ChildLayout.FLOW_HORIZONTAL;
        } else {
            throw new JsonParseException("Unrecognized ChildLayout value " + json);
        }
    }
    // endregion
}
